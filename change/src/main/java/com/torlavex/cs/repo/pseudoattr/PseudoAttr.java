package com.torlavex.cs.repo.pseudoattr;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.FormItem;

import java.util.List;

@Version("%full_filespec: PseudoAttr.java,2:java:W#1 %")
interface PseudoAttr
{
    /**
     * Placeholder for pseudo attributes to request certain attributes be
     * loaded from the database.
     *
     * @param originalAttributes Original list of real attributes requested by the user.
     *
     * @return List of attributes needed from the database, including any
     *  attributes this pseudo attribute wants injected.
     */
    List<String> getAttributesToLoadFromDb(List<String> originalAttributes);

    /**
     * Sets this pseudo attribute on the item; AbstractPseudoAttr subclasses then strip the
     * attributes they injected.
     */
    void insertPseduoAttr(FormItem item);
}
