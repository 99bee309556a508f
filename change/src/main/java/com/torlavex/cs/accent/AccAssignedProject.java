/*
 * Carries one assigned project across the RFC channel as a composite of six fields: name, GUID,
 * child flag, privilege names, grouped attribute arrays and the GUIDs of direct children. An
 * instance is built either from a domain AssignedProject, whose lists are copied into arrays, or
 * by createfromRFC decoding the stream. writetoRFC encodes the same six fields. RFC_TYPE,
 * createfromRFC and writetoRFC must list the fields in the same order, because decoding picks each
 * one out of the values array by index.
 */
package com.torlavex.cs.accent;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cm.errorapi.CcmIOException;
import com.torlavex.cm.jrfc.RfcConstructor;
import com.torlavex.cm.jrfc.types.Acc_Boolean;
import com.torlavex.cm.jrfc.types.Acc_Composite;
import com.torlavex.cm.jrfc.types.Acc_Object;
import com.torlavex.cm.jrfc.types.Acc_String;
import com.torlavex.cm.jrfc.types.Acc_StringArray;
import com.torlavex.cm.jrfc.types.RFCType;
import com.torlavex.cs.dynamicroles.AssignedProject;
import com.torlavex.cs.dynamicroles.RuleAttribute;
import com.torlavex.cs.util.Generic;

import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.util.List;

@Version("%full_filespec: AccAssignedProject.java,1:java:W#1 %")
public class AccAssignedProject extends Acc_Composite implements RfcConstructor<AccAssignedProject>
{
    private final String name;
    private final String guid;
    private final boolean isChild;
    private final String[] privileges;
    private final AccAttributeArr[] attributesArr;
    private final String[] childrenGuids;

    /**
     * SEED must stay above RFC_TYPE, because static fields initialize in textual order. Moved
     * below it, SEED would still be null when createCompType receives it as the decoding
     * prototype.
     */
    public static final AccAssignedProject SEED = new AccAssignedProject(null, null, false, null, null, null);
    public static final RFCType<AccAssignedProject> RFC_TYPE = RFCType.<AccAssignedProject> createCompType(
        new RFCType[] { Acc_String.getRfcType(), Acc_String.getRfcType(), Acc_Boolean.getRfcType(),
            Acc_StringArray.RFC_TYPE, AccAttributeArrArr.RFC_TYPE, Acc_StringArray.RFC_TYPE }, SEED);

    public AccAssignedProject(String name, String guid, boolean isChild, String[] privileges,
        AccAttributeArr[] attributesArr, String[] childrenGuids)
    {
        this.name = name;
        this.guid = guid;
        this.isChild = isChild;
        this.attributesArr = attributesArr;
        this.privileges = privileges;
        this.childrenGuids = childrenGuids;
    }

    /**
     * Requires getPrivileges, getAttributes and getChildren to return non-null lists. Only direct
     * children are recorded, by GUID. For a project with children B and D, where B has child C,
     * childrenGuids is [B, D] and C is not listed here.
     */
    public AccAssignedProject(AssignedProject project)
    {
        name = project.getName();
        guid = project.getGuid();
        isChild = project.isChild();
        List<String> pvl = project.getPrivileges();
        privileges = pvl.toArray(new String[pvl.size()]);
        // Each inner attribute list becomes one AccAttributeArr in the same position, so [[a=1,
        // b=2], [c=3]] yields two arrays of sizes 2 and 1.
        List<List<RuleAttribute>> attributesList = project.getAttributes();
        attributesArr = new AccAttributeArr[attributesList.size()];
        for (int i = 0; i < attributesArr.length; i++)
            attributesArr[i] = AccAssignedProject.toAccAttributeArr(attributesList.get(i));
        List<AssignedProject> children = project.getChildren();
        childrenGuids = new String[children.size()];
        for (int i = 0; i < childrenGuids.length; i++)
            childrenGuids[i] = children.get(i).getGuid();
    }

    @Override
    public AccAssignedProject createfromRFC(PushbackInputStream stream) throws CcmIOException
    {
        // The seeds are passed in wire order, so values[0..5] line up with the casts below. A
        // reordered seed list would fail at one of those casts.
        @SuppressWarnings( { "unchecked", "rawtypes" })
        Acc_Object[] values = read(stream, new RfcConstructor[] { Acc_String.SEED, Acc_String.SEED,
            Acc_Boolean.SEED, Acc_StringArray.SEED, AccAttributeArrArr.SEED, Acc_StringArray.SEED });
        String name = ((Acc_String) values[0]).getValue();
        String guid = ((Acc_String) values[1]).getValue();
        boolean isChild = ((Acc_Boolean) values[2]).getValue();
        String[] privilges = ((Acc_StringArray) values[3]).getValue();
        AccAttributeArr[] attributes = ((AccAttributeArrArr) values[4]).getElements();
        String[] childrenGuids = ((Acc_StringArray) values[5]).getValue();
        return new AccAssignedProject(name, guid, isChild, privilges, attributes, childrenGuids);
    }

    public RFCType getType()
    {
        return RFC_TYPE;
    }

    @SuppressWarnings( { "unchecked", "rawtypes" })
    public void writetoRFC(OutputStream stream) throws CcmIOException
    {
        Acc_Object[] values = { new Acc_String(name), new Acc_String(guid), new Acc_Boolean(isChild),
            new Acc_StringArray(privileges), new AccAttributeArrArr(attributesArr), new Acc_StringArray(childrenGuids) };
        write(stream, values);
    }

    public Class<AccAssignedProject> getTargetClass()
    {
        return AccAssignedProject.class;
    }

    @Override
    public AccAssignedProject getUninitializedValue()
    {
        return null;
    }

    /**
     * Copies each rule attribute's name and value pair in list order. An empty list yields a
     * zero-length array, not null.
     */
    private static AccAttributeArr toAccAttributeArr(List<RuleAttribute> attributes)
    {
        List<AccAttribute> list = Generic.arrayList(attributes.size());
        for (RuleAttribute attr : attributes)
            list.add(new AccAttribute(attr.getName(), attr.getValue()));
        return new AccAttributeArr(list.toArray(new AccAttribute[list.size()]));
    }
}
