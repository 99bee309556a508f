/*
 * Maps user-requested attribute names to processors that widen the database query and then rewrite
 * each loaded item. A caller builds it with forAttributes, queries with getRealAttributes, then
 * passes the results to insertPseudoAttributesForAll or insertPseudoAttributes. Each processor
 * records what it injected during the query step, so the same instance must serve both steps for
 * those attributes to be removed.
 */
package com.torlavex.cs.repo.pseudoattr;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.FormData;
import com.torlavex.cs.FormItem;
import com.torlavex.cs.internal.services.types.DatabaseEntry;
import com.torlavex.cs.util.Generic;
import com.torlavex.cs.util.ServiceLocator;

import java.util.Enumeration;
import java.util.List;
import java.util.ListIterator;

@Version("%full_filespec: PseudoAttrs.java,3.1.1:java:W#1 %")
public class PseudoAttrs
{
    private final List<PseudoAttr> processors;
    private final List<String> originalAttrs;

    private PseudoAttrs(List<PseudoAttr> processors, List<String> originalAttrs)
    {
        this.processors = processors;
        this.originalAttrs = originalAttrs;
    }

    public static PseudoAttrs forAttributes(String databasePath,
        List<String> originalAttributes)
    {
        DatabaseEntry dbEntry = ServiceLocator.databaseInfoProvider()
            .getDatabase(databasePath);

        List<PseudoAttr> procs = Generic.arrayList();
        // One processor is created per matching name, in request order; other names get none, and
        // a repeated name gets a processor each time.
        for (String attr : originalAttributes)
        {
            if (attr.equals("problem_number"))
            {
                procs.add(new ProblemNumber(dbEntry));
            } else if (attr.equals("task_number"))
            {
                procs.add(new TaskNumber(dbEntry));
            } else if (attr.equals("status"))
            {
                procs.add(new Status(databasePath));
            } else if (attr.equals("release"))
            {
                procs.add(new Release(databasePath));
            } else if (attr.equals("instance"))
            {
                procs.add(new Instance());
            }
        }

        return new PseudoAttrs(procs, Generic.arrayList(originalAttributes));
    }

    /**
     * Get the list of real attributes to load from the database.
     *
     * @return List of attributes needed from the database, including any
     *  attributes the pseudo attributes want injected.
     */
    public List<String> getRealAttributes()
    {
        List<String> attributes = Generic.arrayList(originalAttrs);
        for (PseudoAttr proc : processors)
        {
            // Each processor sees the previous one's output, so an attribute injected earlier
            // counts as requested for later processors and only the first injector records it for
            // removal.
            attributes = proc.getAttributesToLoadFromDb(attributes);
        }
        return attributes;
    }

    public void insertPseudoAttributesForAll(FormData results)
    {
        Enumeration values = results.enumValues();
        while (values.hasMoreElements())
        {
            FormItem item = (FormItem) values.nextElement();
            insertPseudoAttributes(item);
        }
    }

    public void insertPseudoAttributes(FormItem item)
    {
        // Processors run in reverse of the injection order, so attributes a processor injected
        // stay on the item until it runs itself, after every later processor that may rely on
        // them.
        for(ListIterator i=processors.listIterator(processors.size());i.hasPrevious();)
        {
            PseudoAttr attr = (PseudoAttr) i.previous();
            attr.insertPseduoAttr(item);
        }
    }
}
