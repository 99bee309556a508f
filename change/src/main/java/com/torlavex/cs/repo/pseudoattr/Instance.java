package com.torlavex.cs.repo.pseudoattr;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.FormAttribute;
import com.torlavex.cs.FormItem;

import java.util.Arrays;
import java.util.List;

@Version("%full_filespec: Instance.java,1:java:W#2 %")
class Instance extends AbstractPseudoAttr
{
    private static final String SUBSYSTEM = "subsystem";
    private static final String INSTANCE = "instance";

    public List<String> getAttributesToLoadFromDb(List<String> attributes)
    {
        // subsystem is loaded so instance can be derived; if not requested it is removed after
        // processing.
        return injectTheseAttributes(attributes, Arrays.asList(SUBSYSTEM));
    }

    protected void processImpl(FormItem item)
    {
        FormAttribute subsystemAttr = item.getAttributeNoException(SUBSYSTEM);
        FormAttribute instanceAttr = item.getAttributeNoException(INSTANCE);

        // Instance always ends up set: to subsystem's value when present, else "<void>",
        // overwriting any prior value.
        if (subsystemAttr == null)
        {
            if (instanceAttr == null)
            {
                // subsystem and instance are both null, user wants instance.
                // set to <void>.
                FormAttribute newInstance = new FormAttribute(INSTANCE, "<void>", false);
                // Added even with neither attribute, so every item carries instance.
                item.addAttribute(newInstance);
            } else {
                // Instance is not null, just set it's value to <void>.
                instanceAttr.setValue("<void>");
            }
        } else {
            if (instanceAttr == null)
            {
                // instance is null, add an instance attr with subsystems value
                FormAttribute newAttr = new FormAttribute(INSTANCE, subsystemAttr.getValue(), false);
                item.addAttribute(newAttr);
            } else {
                // instance is not null. Replace its values with subsystem's.
                instanceAttr.setValue(subsystemAttr.getValue());
            }
        }
    }
}
