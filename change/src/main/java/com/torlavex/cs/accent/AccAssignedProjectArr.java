/*
 * Carries a flat array of assigned projects over RFC. When it is built from domain projects, the
 * list constructor walks each project tree depth-first and places every project before its
 * descendants. After that, the tree structure survives only through each record's childrenGuids.
 * Decoding goes through the array constructor and keeps the elements exactly as read.
 */
package com.torlavex.cs.accent;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cm.errorapi.CcmIOException;
import com.torlavex.cm.errorapi.CcmIllegalFormatException;
import com.torlavex.cm.jrfc.RfcConstructor;
import com.torlavex.cm.jrfc.types.Acc_Array;
import com.torlavex.cm.jrfc.types.RFCType;
import com.torlavex.cs.dynamicroles.AssignedProject;
import com.torlavex.cs.util.Generic;

import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * an array form for AccAssignedProject
 */
@Version("%full_filespec: AccAssignedProjectArr.java,2:java:W#1 %")
public class AccAssignedProjectArr extends Acc_Array implements RfcConstructor<AccAssignedProjectArr>
{
    /**
     * Built from an empty list, so the seed's elements array has length zero rather than null.
     */
    public static final RfcConstructor<AccAssignedProjectArr> SEED = new AccAssignedProjectArr(new ArrayList<AssignedProject>());
    public static final RFCType<AccAssignedProjectArr> RFC_TYPE = RFCType.<AccAssignedProjectArr>createArrayType(
        AccAssignedProject.RFC_TYPE, SEED);

    private final AccAssignedProject[] elements;

    public AccAssignedProjectArr(AccAssignedProject[] elements)
    {
        super(AccAssignedProject.RFC_TYPE);
        this.elements = elements;
    }

    /**
     * For input [A, E], where A has children B (with child C) and D, elements become A, B, C, D,
     * E. A project that is listed at top level and is also a descendant of another listed project
     * is emitted twice.
     */
    public AccAssignedProjectArr(List<AssignedProject> projects)
    {
        super(AccAssignedProject.RFC_TYPE);
        List<AccAssignedProject> ps = Generic.arrayList();
        for (AssignedProject p : projects)
            ps.addAll(getAssignedProjectsAndChildren(p));
        this.elements = ps.toArray(new AccAssignedProject[ps.size()]);
    }

    /**
     * Recurses once per tree level, so the graph of children must be acyclic.
     */
    private List<AccAssignedProject> getAssignedProjectsAndChildren(AssignedProject project)
    {
        List<AccAssignedProject> list = Generic.arrayList();
        list.add(new AccAssignedProject(project));
        for(AssignedProject subProject : project.getChildren())
        {
            list.addAll(getAssignedProjectsAndChildren(subProject));
        }

        return list;
    }

    public AccAssignedProject[] getElements()
    {
        return elements;
    }

    @Override
    public AccAssignedProjectArr createfromRFC(PushbackInputStream stream) throws CcmIOException,
            CcmIllegalFormatException
    {
        return new AccAssignedProjectArr(read(stream, AccAssignedProject.SEED));
    }

    public void writetoRFC(OutputStream stream) throws CcmIOException
    {
        write(stream, elements);
    }

    public Class<AccAssignedProjectArr> getTargetClass()
    {
        return AccAssignedProjectArr.class;
    }

    @Override
    public AccAssignedProjectArr getUninitializedValue()
    {
        return null;
    }

    public RFCType getType()
    {
        return RFC_TYPE;
    }

}
