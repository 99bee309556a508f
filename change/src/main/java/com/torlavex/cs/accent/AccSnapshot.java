/*
 * Carries one project snapshot across the RFC channel as a twelve-field composite and converts it
 * into the domain Snapshot. An object comes either from the public constructor or from
 * createfromRFC, which decodes the fields and then calls that same constructor, so both paths trim
 * the associated task names. writetoRFC encodes the fields in the same order. toJava combines the
 * snapshot with a sync event id and crid supplied by the caller and reshapes the custom
 * attributes. RFC_TYPE, the seed list in createfromRFC and the values array in writetoRFC must
 * keep one field order.
 */
package com.torlavex.cs.accent;

import com.torlavex.cm.errorapi.CcmIOException;
import com.torlavex.cm.errorapi.CcmIllegalFormatException;
import com.torlavex.cm.jrfc.RfcConstructor;
import com.torlavex.cm.jrfc.types.Acc_Boolean;
import com.torlavex.cm.jrfc.types.Acc_Composite;
import com.torlavex.cm.jrfc.types.Acc_Integer;
import com.torlavex.cm.jrfc.types.Acc_Object;
import com.torlavex.cm.jrfc.types.Acc_String;
import com.torlavex.cm.jrfc.types.Acc_StringArray;
import com.torlavex.cm.jrfc.types.Acc_Time;
import com.torlavex.cm.jrfc.types.RFCType;
import com.torlavex.cs.sync.Snapshot;

import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * A project snapshot as exchanged with the Accent Server.
 * Note all string shall be Null-terminated ASCII String.
 */
public class AccSnapshot extends Acc_Composite implements RfcConstructor<AccSnapshot>
{
    private final boolean isDeleted;
    private final String createdIn;
    private final String problemNumber;
    private final int centralCvid;
    private final String modifiableIn;
    private final String clusterId;
    private final String owner;
    private final Date modifiyTime;
    private final String crstatus;
    private final String release;
    /**
     * toJava reads each entry as a triple: indexes 0, 1 and 2 of its string array.
     */
    private final Acc_StringArray[] customAttributes;
    /**
     * Always holds the trimmed copy made by the constructor, or null, and never the caller's
     * array.
     */
    private final String[] associatedTasks;

    public static final String SCCS_ID = "@(#) %full_filespec: AccSnapshot.java,8:java:W#1 %";
    /**
     * Seed with a false flag, a zero cvid and null references. It is the decoding prototype and
     * must be initialized before RFC_TYPE, which reads it.
     */
    public static final AccSnapshot SEED = new AccSnapshot(false, null, null, 0, null, null, null, null,
            null, null, null, null);

    /**
     * Wire order is: flag, createdIn, problemNumber, centralCvid, modifiableIn, clusterId, owner,
     * time, crstatus, release, the custom attributes as an array of string arrays, and then the
     * task names.
     */
    public static final RFCType<AccSnapshot> RFC_TYPE = RFCType.<AccSnapshot>createCompType(
            new RFCType[] {
                Acc_Boolean.getRfcType(),
                Acc_String.getRfcType(),
                Acc_String.getRfcType(),
                Acc_Integer.getRfcType(),
                Acc_String.getRfcType(),
                Acc_String.getRfcType(),
                Acc_String.getRfcType(),
                Acc_Time.getRfcType(),
                Acc_String.getRfcType(),
                Acc_String.getRfcType(),
                AccStringArrArr.RFC_TYPE,
                Acc_StringArray.RFC_TYPE
            },
                SEED);

    public AccSnapshot(boolean isDeleted, String createdIn, String problemNumber, int centralCvid,
            String modifiableIn, String clusterId, String owner,
            Date modifiyTime, String crstatus, String release,
            Acc_StringArray[] customAttributes, String[] associatedTasks)
    {
        this.isDeleted = isDeleted;
        this.createdIn = createdIn;
        this.problemNumber = problemNumber;
        this.centralCvid = centralCvid;
        this.modifiableIn = modifiableIn;
        this.clusterId = clusterId;
        this.owner = owner;
        this.modifiyTime = modifiyTime;
        this.crstatus = crstatus;
        this.release = release;
        this.customAttributes = customAttributes;
        // Trimming here covers decoded values too, since createfromRFC builds its result through
        // this constructor. A later writetoRFC therefore sends the trimmed names.
        this.associatedTasks = trimStrings(associatedTasks);
    }

    /**
     * Returns null for null input and otherwise a new array of the same length, so "  T-12 "
     * becomes "T-12". Every element must be non-null, because trim is called on each one.
     */
    private static String[] trimStrings(String[] strings)
    {
        if (strings == null)
            return null;
        String[] trimmed = new String[strings.length];
        for (int i = 0; i < strings.length; i++)
            trimmed[i] = strings[i].trim();
        return trimmed;
    }

    @Override
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public AccSnapshot createfromRFC(PushbackInputStream stream) throws CcmIOException,
            CcmIllegalFormatException
    {
        // The seed list is in wire order, so the index casts below line up. Changing one order
        // without the others makes a cast fail.
        Acc_Object[] values = read(stream, new RfcConstructor[]
        {
            Acc_Boolean.SEED, Acc_String.SEED, Acc_String.SEED, Acc_Integer.SEED,
            Acc_String.SEED, Acc_String.SEED, Acc_String.SEED, Acc_Time.SEED,
            Acc_String.SEED, Acc_String.SEED, AccStringArrArr.SEED,
            Acc_StringArray.SEED
        });

        boolean isDeleted = ((Acc_Boolean) values[0]).getValue();
        String createdIn = ((Acc_String) values[1]).getValue();
        String problemNumber = ((Acc_String) values[2]).getValue();
        int centralCvid = ((Acc_Integer) values[3]).getValue();
        String modifiableIn = ((Acc_String) values[4]).getValue();
        String clusterId = ((Acc_String) values[5]).getValue();
        String owner = ((Acc_String) values[6]).getValue();
        Date modifiyTime = ((Acc_Time) values[7]).getValue();
        String crstatus = ((Acc_String) values[8]).getValue();
        String release = ((Acc_String) values[9]).getValue();
        // getElements keeps each inner Acc_StringArray wrapper, which toJava later unpacks.
        Acc_StringArray[] customAttributes = ((AccStringArrArr) values[10]).getElements();
        String[] associatedTasks = ((Acc_StringArray) values[11]).getValue();

        return new AccSnapshot(isDeleted, createdIn, problemNumber, centralCvid, modifiableIn,
                clusterId, owner, modifiyTime, crstatus, release, customAttributes,
                associatedTasks);
    }

    public RFCType getType()
    {
        return RFC_TYPE;
    }

    @SuppressWarnings( { "rawtypes", "unchecked" })
    public void writetoRFC(OutputStream stream) throws CcmIOException
    {
        // The order of this array literal is the wire order and mirrors RFC_TYPE entry for entry.
        Acc_Object[] values =
        {
            new Acc_Boolean(isDeleted),
            new Acc_String(createdIn),
            new Acc_String(problemNumber),
            new Acc_Integer(centralCvid),
            new Acc_String(modifiableIn),
            new Acc_String(clusterId),
            new Acc_String(owner),
            new Acc_Time(modifiyTime),
            new Acc_String(crstatus),
            new Acc_String(release),
            new AccStringArrArr(customAttributes),
            new Acc_StringArray(associatedTasks)
        };
        write(stream, values);
    }

    public boolean isDeleted()
    {
        return isDeleted;
    }

    public String getCreatedIn()
    {
        return createdIn;
    }

    public String getProblemNumber()
    {
        return problemNumber;
    }

    public String getModifiableIn()
    {
        return modifiableIn;
    }

    public String getClusterId()
    {
        return clusterId;
    }

    public String getOwner()
    {
        return owner;
    }

    public Date getModifiyTime()
    {
        return modifiyTime;
    }

    /**
     * Returns the stored array rather than a copy, so changes the caller makes reach later writes.
     */
    public Acc_StringArray[] getCustomAttributes()
    {
        return customAttributes;
    }

    public String getCrstatus()
    {
        return crstatus;
    }

    public int getCentralCvid()
    {
        return centralCvid;
    }

    public String getRelease()
    {
        return release;
    }

    public Class<AccSnapshot> getTargetClass()
    {
        return AccSnapshot.class;
    }

    @Override
    public AccSnapshot getUninitializedValue()
    {
        return null;
    }

    /**
     * Requires customAttributes and associatedTasks to be non-null and each custom attribute to
     * hold at least three strings; entries past index 2 are dropped. A triple ["prio", "high",
     * "x"] becomes an AsciiAttribute built from those three values in that order. An empty
     * customAttributes array yields an empty list.
     */
    public Snapshot toJava(long syncEventId, String crid)
    {
        // The list capacity is set to the attribute count, with one AsciiAttribute added per
        // entry.
        List<Snapshot.AsciiAttribute> list = new ArrayList<Snapshot.AsciiAttribute>(this.customAttributes.length);
        for (Acc_StringArray att : this.customAttributes)
            list.add(new Snapshot.AsciiAttribute(att.getValue()[0], att.getValue()[1], att.getValue()[2]));
        // Arrays.asList gives a fixed-size list backed by the trimmed task array. syncEventId and
        // crid are passed through unchanged.
        return new Snapshot(syncEventId, crid, centralCvid, this.isDeleted(),
            this.getCreatedIn(), this.getProblemNumber(), this.getModifiableIn(), this
                .getClusterId(), this.getOwner(), this.getModifiyTime(), crstatus, release,
            list, Arrays.asList(associatedTasks));
    }
}
