/*
 * Turns a query string such as `a = 1 and b in [2, 3] /sort=c` into a Query. parse strips a
 * trailing sort clause and records its property. It then splits the rest on "and" wherever that
 * word is outside a quoted value, and passes each piece to parseTerm. parseTerm tries the
 * comparison pattern first and then the "in" pattern to build one Term. A piece that matches
 * neither pattern, or that has text left after its match, raises InvalidQuerySyntax with a
 * localized message.
 */
package com.ibm.rational.cm.rest.query.impl;

import com.ibm.icu.text.MessageFormat;
import com.ibm.rational.cm.rest.query.InvalidQuerySyntax;
import com.ibm.rational.cm.rest.query.ast.Eq;
import com.ibm.rational.cm.rest.query.ast.Gt;
import com.ibm.rational.cm.rest.query.ast.Gte;
import com.ibm.rational.cm.rest.query.ast.In;
import com.ibm.rational.cm.rest.query.ast.Lt;
import com.ibm.rational.cm.rest.query.ast.Lte;
import com.ibm.rational.cm.rest.query.ast.Ne;
import com.ibm.rational.cm.rest.query.ast.Query;
import com.ibm.rational.cm.rest.query.ast.Term;
import com.torlavex.cs.util.PTUtility;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SimpleQueryParser
{
  // query operators
  private static final String     S_EQ           = "=";
  private static final String     S_NE           = "!=";
  private static final String     S_LT           = "<";
  private static final String     S_GT           = ">";
  private static final String     S_LTE          = "<=";
  private static final String     S_GTE          = ">=";
  /**
   * Regex for a backslash followed by a double quote, so a quoted value may contain escaped
   * quotes.
   */
  private static final String     ESCAPED_QUOTE  = "\\\\\"";
  // Allows for '/' as well for property names
  
  private static final String     Q_PROP         = "([\\p{Alnum}[.\\-_//]]+(?::[\\p{Alnum}[.\\-_//]]+)?(?:/[\\p{Alnum}[.\\-_//(/\")]]+(?::[\\p{Alnum}[.\\-_//]]+))*)";  // application attribute name
  /**
   * Anchored at the end, so only a sort clause that closes the string is taken, e.g. `x = 1
   * /sort=title`.
   */
  private static final Pattern    Q_SORT         = Pattern.compile("\\p{Space}*/\\p{Space}*sort\\p{Space}*=\\p{Space}*" + Q_PROP  + "\\p{Space}*$");
  /**
   * Needs whitespace on both sides, so a property or value that merely contains "and" is not
   * split.
   */
  private static final Pattern    Q_CON          = Pattern.compile("\\p{Space}+(and)\\p{Space}");
  private static final String     Q_OPER         = "\\p{Space}*(" + S_EQ  + "|" + S_NE + "|" + S_LT + "|" + S_GT + "|" + S_LTE + "|" + S_GTE + ")\\p{Space}*"; //operator
  /**
   * A value keeps its quotes or angle brackets; the Term gets it as written, e.g. `"abc"` with the
   * quotes.
   */
  private static final String     Q_VALUE        = "(\\p{Digit}+|true|false|" + "\"(" + ESCAPED_QUOTE + "|[^\"])*\"" + "|<[^>]*>)";      //value 
  private static final String     Q_VALUE_LIST   = "\\p{Space}*\\[\\p{Space}*(" + Q_VALUE + "(\\p{Space}*,\\p{Space}*" + Q_VALUE + "\\p{Space}*)*)\\p{Space}*\\]\\p{Space}*";
  private static final Pattern    Q_TERM         = Pattern.compile("^\\p{Space}*" + Q_PROP + Q_OPER + Q_VALUE);
  private static final Pattern    Q_IN_TERM      = Pattern.compile("^\\p{Space}*" + Q_PROP + "\\p{Space}*(in)\\p{Space}*" + Q_VALUE_LIST);
  
  // group indexes
  private static final int        G_PROP_NAME    = 1;
  private static final int        G_OPERATOR     = 2;
  private static final int        G_VALUE        = 3;
  
  
  private static Term parseTerm(String s) 
  {
    Term retVal = null;
    Matcher m = Q_TERM.matcher(s);
    // find is unanchored at the end, so the leftover text is checked by hand below.
    if (m.find())
    {
      // check for partial parsing, i.e. the whole string gets matched until the end
      if (m.end() < s.length() && s.substring(m.end()).trim().length() > 0)
      {
        String msg = PTUtility.getSystemData().getResourceString("app.query.exceptions.term-error");
        throw new InvalidQuerySyntax(MessageFormat.format(msg, new String[] {s}));
      }
      else
      {
        String value = m.group(G_VALUE);
        // For `a <= 1` the alternation first takes "<", but the value pattern cannot start at "=",
        // so the regex backtracks to "<=".
        if (m.group(G_OPERATOR).equals(S_EQ))
        {
          retVal = new Eq(m.group(G_PROP_NAME), value);
        }
        else if (m.group(G_OPERATOR).equals(S_NE))
        {
          retVal = new Ne(m.group(G_PROP_NAME), value);
        }
        else if (m.group(G_OPERATOR).equals(S_LT))
        {
          retVal = new Lt(m.group(G_PROP_NAME), value);
        }
        else if (m.group(G_OPERATOR).equals(S_GT))
        {
          retVal = new Gt(m.group(G_PROP_NAME), value);
        }
        else if (m.group(G_OPERATOR).equals(S_LTE))
        {
          retVal = new Lte(m.group(G_PROP_NAME), value);
        }
        else if (m.group(G_OPERATOR).equals(S_GTE))
        {
          retVal = new Gte(m.group(G_PROP_NAME), value);
        }
        else
        {
          String msg = PTUtility.getSystemData().getResourceString("app.query.exceptions.operator-error");
          throw new InvalidQuerySyntax(MessageFormat.format(msg, new String[] {m.group(G_OPERATOR)}));
        }
      }
      
    }
    else
    {
      // Reached only when no comparison operator matches, e.g. `id in [1, 2]`.
      m = Q_IN_TERM.matcher(s);
      if (m.find())
      {
        // check for partial parsing, i.e. the whole string gets matched until the end
        if (m.end() < s.length() && s.substring(m.end()).trim().length() > 0)
        {
          String msg = PTUtility.getSystemData().getResourceString("app.query.exceptions.term-error");
          throw new InvalidQuerySyntax(MessageFormat.format(msg, new String[]
          { s }));
        }
        else
        {
          retVal = new In(m.group(G_PROP_NAME));
          // The values of the list are taken one by one, so commas inside quoted strings stay in
          // the value, e.g. `[1, 2]` gives "1" and "2".
          Matcher vm = Pattern.compile(Q_VALUE).matcher(m.group(G_VALUE));  // 3 is the index of the value(s)
          while (vm.find())
          {
            retVal.addValue(vm.group());
          }
        }

      }

      else
      {
        String msg = PTUtility.getSystemData().getResourceString("app.query.exceptions.term-error");
        throw new InvalidQuerySyntax(MessageFormat.format(msg, new String[] { s }));
      }
    }
    // now value's already validated!
    return retVal;
  }
  
  public static Query parse(String queryString) throws InvalidQuerySyntax
  {    
    Query q = new Query();
    // first try to parse if there is a sort?
    Matcher m = Q_SORT.matcher(queryString);
    
    // Cutting the string at the match start removes the sort clause before the split on "and".
    while(m.find())
    {
      queryString = queryString.substring(0, m.start());
      q.setSortProperty(m.group(G_PROP_NAME));
    }
    // now the remaining string can be split into pieces
    
    m = Q_CON.matcher(queryString);
    int index = 0;
    while(m.find())
    {
      String ts = queryString.substring(index, m.start());
      // A piece with an open quote means this "and" lies inside a value. The loop skips it without
      // moving index, so the next piece runs on to a later "and". For `t = "a and b" and id = 3`,
      // the first piece `t = "a` is skipped and the next is `t = "a and b"`.
      if (insideQuotes(ts))
      {
        continue;
      }
      q.add(parseTerm(ts));
      index = m.end();
    }
    // parsing the last piece
    q.add(parseTerm(queryString.substring(index)));

    return q;
  }

  /**
   * Returns true when s ends with an open double quote.
   */
  private static boolean insideQuotes(String s)
  {
    boolean inside = false;
    for (int i = 0; i < s.length(); i++)
    {
      char c = s.charAt(i);
      // Within quotes, a backslash skips the next character, so `"a\"b` stays open: the escaped
      // quote does not toggle the flag.
      if (c == '\\' && inside)
      {
        i++;
      }
      else if (c == '"')
      {
        inside = !inside;
      }
    }
    return inside;
  }

}
