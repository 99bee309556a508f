package com.torlavex.cs.repo.pseudoattr;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.FormItem;
import com.torlavex.cs.util.Generic;

import java.util.List;

@Version("%full_filespec: AbstractPseudoAttr.java,2:java:W#1 %")
abstract class AbstractPseudoAttr implements PseudoAttr
{
    /**
     * Names this processor added to the request; only these are stripped from items after
     * processing.
     */
    private List<String> injectedAttributes = Generic.arrayList();

    /**
     * Inject real attributes.
     *
     * @param originalAttributes Original list of real attributes requested by the user.
     * @param attrsToInject List of attributes this pseudo attribute requires
     *  to calculate its value.
     *
     * @return List of attributes needed from the database, including the
     *  attributes this pseudo attribute wants injected.
     */
    protected List<String> injectTheseAttributes(List<String> originalAttributes,
                                                 List<String> attrsToInject)
    {
        List<String> result = Generic.arrayList(originalAttributes);
        for (String attr : attrsToInject)
        {
            // Attributes the caller already requested are not recorded, so later removal never
            // strips them.
            if (!originalAttributes.contains(attr))
            {
                injectedAttributes.add(attr);
                result.add(attr);
            }
        }
        return result;
    }

    /**
     * Subclasses override this to do the pseudo attribute processing.
     *
     * @param item Cannot be <code>null</code>.
     */
    protected abstract void processImpl(FormItem item);

    public final void insertPseduoAttr(FormItem item)
    {
        try
        {
            processImpl(item);
        }
        finally
        {
            // In finally so the injected attributes are removed even when processImpl throws,
            // leaving the item with only requested attributes.
            removeInjectedAttributes(item);
        }
    }

    private void removeInjectedAttributes(FormItem item)
    {
        item.removeAttributes(injectedAttributes);
    }
}
