/*
 * Replaces a numeric release attribute with the name looked up for that number in the database's
 * release table, or adds a void placeholder when the item has none. Nothing is injected, since
 * only the release value itself is read.
 */
package com.torlavex.cs.repo.pseudoattr;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.FormAttribute;
import com.torlavex.cs.FormItem;
import com.torlavex.cs.util.ServiceLocator;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

@Version("%full_filespec: Release.java,1:java:W#1 %")
class Release extends AbstractPseudoAttr
{
    private static final String RELEASE = "release";
    private final String databasePath;

    Release(String databasePath)
    {
        this.databasePath = databasePath;
    }

    public List<String> getAttributesToLoadFromDb(List<String> attributes)
    {
        return attributes;
    }

    protected void processImpl(FormItem item)
    {
        FormAttribute releaseAttr = item.getAttributeNoException(RELEASE);
        if (releaseAttr == null)
        {
            item.addAttribute(new FormAttribute(RELEASE, "<void>", false));
        } else {
            String releaseValue = releaseAttr.getValue();
            try
            {
                // A value that is not an integer, has no entry in the map, or whose lookup fails
                // with SQLException is left exactly as loaded.
                Integer releaseVal = Integer.valueOf(releaseValue);
                Map<Integer, String> releases =
                        ServiceLocator.releases().releasesForDatabase(databasePath);
                if (releases.containsKey(releaseVal))
                {
                    releaseAttr.setValue(releases.get(releaseVal));
                }
            } catch (NumberFormatException e) {
    
            } catch (SQLException e) {
    
            }
        }
    }
}
