/*
 * Holds a single directory entry as a distinguished name plus a case-insensitive attribute set, so
 * that it can be passed where a DirContext is expected. Callers set the name with setBindSite and
 * fill the attributes by calling AddAttribute once per value. Afterwards, getAttributes hands back
 * a snapshot of the set. The bind-site accessors, AddAttribute, the two single-argument
 * getAttributes overloads and the empty close are the working members. Every other DirContext
 * method throws the same OperationNotSupportedException through one shared helper.
 */
package com.torlavex.cs.ldap;

import java.util.Base64;
import java.util.Hashtable;

import javax.naming.Binding;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameClassPair;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * One directory entry read from an LDIF file: its DN (the bind site) and its attributes. It is
 * handed to DirContext.bind/rebind as the object to store, so it is a DirContext whose only
 * operation is to give its attributes; everything else is refused.
 */
public class LDAPObject implements DirContext
{
    /**
     * Null until setBindSite is called. Nothing in this class reads or checks it, so an entry
     * without a name can still hand out its attributes.
     */
    private String bindSite;
    /**
     * The true flag makes attribute ids ignore case, so "CN" and "cn" land in the same attribute.
     * The field is final: the set is only added to, never replaced.
     */
    private final BasicAttributes attributes = new BasicAttributes(true);

    public String getBindSite()
    {
        return bindSite;
    }

    public void setBindSite(String bindSite)
    {
        this.bindSite = bindSite;
    }

    /**
     * Adds a value to the attribute; a name given again gets another value. A base64 value
     * (LDIF "name:: value") is stored decoded, as bytes.
     */
    public void AddAttribute(String name, String value, boolean isBase64)
    {
        // trim drops whitespace left around the value after the "::" split. The MIME decoder skips
        // line separators inside the text, but malformed base64 throws IllegalArgumentException,
        // and a null value throws NullPointerException on this branch only. A plain value is kept
        // as the String it came in as.
        Object v = isBase64 ? (Object) Base64.getMimeDecoder().decode(value.trim()) : value;
        // The lookup ignores case. For example, AddAttribute("objectClass","top",false) then
        // AddAttribute("objectclass","person",false) give one attribute with two values. Adding a
        // value the attribute already holds returns false from add and leaves it unchanged, so
        // duplicates collapse.
        Attribute attribute = attributes.get(name);
        if (attribute == null)
            attributes.put(new BasicAttribute(name, v));
        else
            attribute.add(v);
    }

    /** The entry's attributes (a copy), whatever the name. */
    public Attributes getAttributes(String name) throws NamingException
    {
        // The name argument is ignored, so any name returns this entry. The result is a clone, so
        // attributes added to this entry after the call do not appear in it, and attributes the
        // caller adds to the result do not reach this entry.
        return (Attributes) attributes.clone();
    }

    public Attributes getAttributes(Name name) throws NamingException
    {
        // Converts the name to text and delegates, so it ignores the name too. The overloads that
        // take an attribute id list throw instead of filtering.
        return getAttributes(name.toString());
    }

    /**
     * No connection, stream or lock is held, so there is nothing to release, and repeated calls
     * are harmless.
     */
    public void close() throws NamingException
    {
    }

    /**
     * Returned rather than thrown so that each method can write "throw unsupported()". That passes
     * the compiler's return check for non-void methods, and every refusal carries the same
     * NamingException subtype and message.
     */
    private static NamingException unsupported()
    {
        return new OperationNotSupportedException("An LDAPObject only holds the attributes of one entry.");
    }

/**
 * From here on, name resolution, binding, renaming and listing are refused. The object is a value
 * to be stored, not a naming context to navigate.
 */
public Object lookup(Name name) throws NamingException
    {
        throw unsupported();
    }

    public Object lookup(String name) throws NamingException
    {
        throw unsupported();
    }

    public void bind(Name name, Object obj) throws NamingException
    {
        throw unsupported();
    }

    public void bind(String name, Object obj) throws NamingException
    {
        throw unsupported();
    }

    public void rebind(Name name, Object obj) throws NamingException
    {
        throw unsupported();
    }

    public void rebind(String name, Object obj) throws NamingException
    {
        throw unsupported();
    }

    public void unbind(Name name) throws NamingException
    {
        throw unsupported();
    }

    public void unbind(String name) throws NamingException
    {
        throw unsupported();
    }

    public void rename(Name oldName, Name newName) throws NamingException
    {
        throw unsupported();
    }

    public void rename(String oldName, String newName) throws NamingException
    {
        throw unsupported();
    }

    public NamingEnumeration<NameClassPair> list(Name name) throws NamingException
    {
        throw unsupported();
    }

    public NamingEnumeration<NameClassPair> list(String name) throws NamingException
    {
        throw unsupported();
    }

    public NamingEnumeration<Binding> listBindings(Name name) throws NamingException
    {
        throw unsupported();
    }

    public NamingEnumeration<Binding> listBindings(String name) throws NamingException
    {
        throw unsupported();
    }

    public void destroySubcontext(Name name) throws NamingException
    {
        throw unsupported();
    }

    public void destroySubcontext(String name) throws NamingException
    {
        throw unsupported();
    }

    public Context createSubcontext(Name name) throws NamingException
    {
        throw unsupported();
    }

    public Context createSubcontext(String name) throws NamingException
    {
        throw unsupported();
    }

    public Object lookupLink(Name name) throws NamingException
    {
        throw unsupported();
    }

    public Object lookupLink(String name) throws NamingException
    {
        throw unsupported();
    }

    public NameParser getNameParser(Name name) throws NamingException
    {
        throw unsupported();
    }

    public NameParser getNameParser(String name) throws NamingException
    {
        throw unsupported();
    }

    public Name composeName(Name name, Name prefix) throws NamingException
    {
        throw unsupported();
    }

    public String composeName(String name, String prefix) throws NamingException
    {
        throw unsupported();
    }

    /**
     * Environment changes are refused as well. Callers cannot pass settings through this object
     * the way they would to a live context.
     */
    public Object addToEnvironment(String propName, Object propVal) throws NamingException
    {
        throw unsupported();
    }

    public Object removeFromEnvironment(String propName) throws NamingException
    {
        throw unsupported();
    }

    /**
     * Throws rather than returning an empty table, so a caller that expects a real context fails
     * at this point.
     */
    public Hashtable<?, ?> getEnvironment() throws NamingException
    {
        throw unsupported();
    }

    public String getNameInNamespace() throws NamingException
    {
        throw unsupported();
    }

    /**
     * Asking for a subset of attributes throws even when they are present. Callers must read the
     * whole set and pick attributes themselves.
     */
    public Attributes getAttributes(Name name, String[] attrIds) throws NamingException
    {
        throw unsupported();
    }

    public Attributes getAttributes(String name, String[] attrIds) throws NamingException
    {
        throw unsupported();
    }

    public void modifyAttributes(Name name, int modOp, Attributes attrs) throws NamingException
    {
        throw unsupported();
    }

    public void modifyAttributes(String name, int modOp, Attributes attrs) throws NamingException
    {
        throw unsupported();
    }

    public void modifyAttributes(Name name, ModificationItem[] mods) throws NamingException
    {
        throw unsupported();
    }

    public void modifyAttributes(String name, ModificationItem[] mods) throws NamingException
    {
        throw unsupported();
    }

    /**
     * Binding with attributes is refused too. The entry is what gets stored elsewhere; it never
     * stores other objects.
     */
    public void bind(Name name, Object obj, Attributes attrs) throws NamingException
    {
        throw unsupported();
    }

    public void bind(String name, Object obj, Attributes attrs) throws NamingException
    {
        throw unsupported();
    }

    public void rebind(Name name, Object obj, Attributes attrs) throws NamingException
    {
        throw unsupported();
    }

    public void rebind(String name, Object obj, Attributes attrs) throws NamingException
    {
        throw unsupported();
    }

    public DirContext createSubcontext(Name name, Attributes attrs) throws NamingException
    {
        throw unsupported();
    }

    public DirContext createSubcontext(String name, Attributes attrs) throws NamingException
    {
        throw unsupported();
    }

    public DirContext getSchema(Name name) throws NamingException
    {
        throw unsupported();
    }

    public DirContext getSchema(String name) throws NamingException
    {
        throw unsupported();
    }

    public DirContext getSchemaClassDefinition(Name name) throws NamingException
    {
        throw unsupported();
    }

    public DirContext getSchemaClassDefinition(String name) throws NamingException
    {
        throw unsupported();
    }

    /**
     * All six search forms are refused. A filter or matching attributes cannot be evaluated
     * against this single entry.
     */
    public NamingEnumeration<SearchResult> search(Name name, Attributes matchingAttributes, String[] attributesToReturn) throws NamingException
    {
        throw unsupported();
    }

    public NamingEnumeration<SearchResult> search(String name, Attributes matchingAttributes, String[] attributesToReturn) throws NamingException
    {
        throw unsupported();
    }

    public NamingEnumeration<SearchResult> search(Name name, Attributes matchingAttributes) throws NamingException
    {
        throw unsupported();
    }

    public NamingEnumeration<SearchResult> search(String name, Attributes matchingAttributes) throws NamingException
    {
        throw unsupported();
    }

    public NamingEnumeration<SearchResult> search(Name name, String filter, SearchControls cons) throws NamingException
    {
        throw unsupported();
    }

    public NamingEnumeration<SearchResult> search(String name, String filter, SearchControls cons) throws NamingException
    {
        throw unsupported();
    }

    public NamingEnumeration<SearchResult> search(Name name, String filterExpr, Object[] filterArgs, SearchControls cons) throws NamingException
    {
        throw unsupported();
    }

    public NamingEnumeration<SearchResult> search(String name, String filterExpr, Object[] filterArgs, SearchControls cons) throws NamingException
    {
        throw unsupported();
    }
}
