/*
 * Splits a string into tokens using an ordered list of pattern-and-factory pairs, with earlier
 * entries taking precedence. The first pattern is matched across the whole input, and each match
 * is turned into a token by its factory. The text before, between and after matches is lexed
 * recursively with the remaining entries, so tokens come out in source order. Text that no entry
 * matches raises IllegalStateException.
 */
package com.torlavex.cs.util;

import java.nio.CharBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Lexer
{
  public static final String SCCS_ID = "@(#) %full_filespec: Lexer.java,4:java:W#1 %";
  private CharSequence source;

  public static class TokenInfo <T>
  {
    private Pattern pattern;
    private TokenFactory <T> tokenFactory;

    public TokenInfo (Pattern pattern, TokenFactory <T> tokenFactory)
    {
      this.pattern = pattern;
      this.tokenFactory = tokenFactory;
    }

    public Pattern getPattern ()
    {
      return pattern;
    }

    public TokenFactory <T> getTokenFactory ()
    {
      return tokenFactory;
    }
  }

  public interface TokenFactory <T>
  {
    public T createToken (CharSequence data);
  }

  public Lexer (String source)
  {
    this.source = source;
  }

  /**
   * Example with entries [\s+, \d+] on "12 34": the space matches first, then the gap "12" and the
   * tail "34" are each lexed with [\d+] alone, giving tokens 12, space, 34.
   */
  private static <T> List <T> getTokensFromSequence (CharSequence sequence,
                                                     List <TokenInfo <T>> tokenInfoList)
  {
    // Empty input ends the recursion with an empty, unmodifiable list.
    if (sequence.length () == 0)
    {
      return Collections.emptyList ();
    }

    if (tokenInfoList.isEmpty ())
    {
      throw new IllegalStateException ("input not matched as token: " + sequence);
    }

    List <T> tokens = new ArrayList <T> ();

    TokenInfo <T> tokenInfo = tokenInfoList.get (0);
    List <TokenInfo <T>> subTokenList = tokenInfoList.subList (1, tokenInfoList.size ());

    Matcher matcher = tokenInfo.getPattern ().matcher (sequence);

    CharBuffer source = CharBuffer.wrap (sequence);

    while (matcher.find ())
    {
      // The gap runs from the end of the previous match, held as the buffer position, up to this
      // match; it is cut before the position moves on.
      CharBuffer nonToken = CharBuffer.wrap (sequence, source.position (), matcher.start ());

      source.position (matcher.end ());

      CharSequence tokenData;

      try
      {
        tokenData = matcher.group ();
      }
      catch (IndexOutOfBoundsException e)
      {
        // If group() cannot slice the sequence by these offsets (a CharBuffer slices relative to
        // its position), the text is copied into a String and sliced there, and later gaps are
        // then cut from that String.
        sequence = new String (sequence.toString ());
        tokenData = sequence.subSequence (matcher.start (), matcher.end ());
      }

      if (nonToken.length () > 0)
      {
        tokens.addAll (getTokensFromSequence (nonToken, subTokenList));
      }

      tokens.add (tokenInfo.getTokenFactory ().createToken (tokenData));
    }

    // Whatever follows the last match, or the whole input if nothing matched, goes to the
    // remaining entries.
    if (source.length () > 0)
    {
      tokens.addAll (getTokensFromSequence (source, subTokenList));
    }

    return tokens;
  }

  public <T> List <T> getTokens (List <TokenInfo <T>> tokenInfoList)
  {
    return getTokensFromSequence (source, tokenInfoList);
  }
}
