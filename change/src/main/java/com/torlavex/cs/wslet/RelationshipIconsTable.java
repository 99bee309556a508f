/*
 * Renders a grid listing every relationship icon as a Velocity-merged HTML fragment. doRun reads
 * the ID and COLS local params. getImagesAsTable lays the icon names out row by row as ImageInfo
 * cells, and the table is wrapped in a RelationshipImagesBean and merged with a fixed template
 * alongside a VelocityTool. Short last rows are padded with ImageInfo.NULL, so every row has the
 * same width.
 */
package com.torlavex.cs.wslet;

import com.torlavex.cs.lifecycle.icon.RelationshipIcons;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.velocitytools.VelocityTool;
import com.torlavex.cs.util.velocitytools.VelocityUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.apache.velocity.VelocityContext;

/**
 * Wslet producing a table comprised of all the Change relationship images.
 * 
 */
public class RelationshipIconsTable extends Wslet {
    
    public static final String SCCS_ID = "@(#) %full_filespec: RelationshipIconsTable.java,4:java:W#1 %";
    
    public static final String COLUMN_COUNT = "COLS";
    public static final String ID = "ID";
    
    @Override
    protected String doRun() throws WsletException {

        String id = (String) this.getLocalParam(ID);
        if (id == null) {
            throw new NullPointerException("Missing 'id' for RelationshipImagesTable");
        }
        
        int defaultColumnCount = 2;
        int columnCount = defaultColumnCount;
        // A missing COLS passes null to Integer.parseInt, which throws NumberFormatException, so
        // absent and non-numeric values both fall back to 2; Math.max then raises 0 or negative
        // values to 1, e.g. "-3" becomes 1.
        try {
            String columnCountStr = (String) this.getLocalParam(COLUMN_COUNT);
            columnCount = Integer.parseInt(columnCountStr);
            columnCount = Math.max(columnCount, 1);
        }
        catch (NumberFormatException e) {
            columnCount = defaultColumnCount;
        }

        
        List imageTable = getImagesAsTable(columnCount);
        
        VelocityContext velocityContext = new VelocityContext();
        RelationshipImagesBean bean = new RelationshipImagesBean(id, imageTable);
        velocityContext.put("bean", bean);
        velocityContext.put("tool", new VelocityTool());
        
        try {
            // NOTE: Hardcoded path
            return VelocityUtils.mergeAsString(velocityContext, "user_framework/relationship_images_table.vm");
        } catch (RuntimeException e) {
            // Runtime failures from the merge are rewrapped so doRun only reports WsletException,
            // whose description takes the cause's message.
            throw new WsletException(e);
        }

    }


    /**
     * Returns a 2D table of relationship image file names as a table.
     * 
     * @param columnCount Number of columns, should already be validated and be >= 1.
     */
    private static List<List<ImageInfo>> getImagesAsTable(int columnCount) {
        
        if (columnCount < 1) {
            throw new AssertionError("columnCount less than 1");
        }
        
        // Custom names are sorted alphabetically and the built-in names are appended after them
        // unsorted, so built-ins fill the final cells.
        LinkedList<String> imageNames = new LinkedList<String>(RelationshipIcons.getNames());
        Collections.sort(imageNames);
        imageNames.addAll(RelationshipIcons.getBuiltInNames());

        // Columns shrink to the number of names, so 3 names with COLS=4 give one row of 3 cells.
        // Rows round up: 5 names in 2 columns give ceil(2.5)=3 rows, the last holding one image
        // and one ImageInfo.NULL. With no names the division is 0.0/0, NaN, which casts to 0 rows
        // and an empty table.
        final int actualColumnCount = Math.min(columnCount, imageNames.size());
        final int rowsNeeded = (int) Math.ceil((double) imageNames.size() / actualColumnCount);
        
        List<List<ImageInfo>> table = new ArrayList<List<ImageInfo>>();
        for (int row = 0; row < rowsNeeded; row++) {
            List<ImageInfo> colValues = new ArrayList<ImageInfo>();
            table.add(colValues);
            
            for (int col = 0; col < actualColumnCount; col++) {
                if (imageNames.isEmpty()) {
                    // If we are out of image names at this point,
                    // just fill out the row with empty columns.
                    colValues.add(ImageInfo.NULL);
                } else {
                    // remove takes from the head, so cells fill left to right, then top to bottom;
                    // each URL is the relationship image path with the name appended.
                    String imageName = imageNames.remove();
                    colValues.add(new ImageInfo(imageName, PTUtility.getRelationshipImages() + imageName));
                }
            }
            
        }
        
        return table;
    }

    /**
     * Encapsulates an image name with its url. May represent a "null" image.
     */
    public static class ImageInfo {
        /**
         * Shared filler cell with null name and URL; its isNull override returns true while
         * ordinary cells return false.
         */
        public static final ImageInfo NULL = new ImageInfo(null, null) {
            @Override
            public boolean isNull() {
                return true;
            }
        };
        private final String name;
        private final String url;
        public ImageInfo(String name, String url) {
            this.name = name;
            this.url = url;
        }
        public boolean isNull() {
            return false;
        }
        public String getName() {
            return this.name;
        }
        public String getUrl() {
            return this.url;
        }
    }
    
    /**
     * Encapsulates parameters that the velocity template needs to render.
     */
    public static class RelationshipImagesBean {
        private final List<List<ImageInfo>> imageTable;
        private final String id;
        public RelationshipImagesBean(String id, List<List<ImageInfo>> imageTable) {
            this.id = id;
            this.imageTable = imageTable;
        }
        public String getId() {
            return this.id;
        }
        public List<List<ImageInfo>> getImageTable() {
            return this.imageTable;
        }
    }
}
