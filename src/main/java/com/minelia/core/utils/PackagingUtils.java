package com.minelia.core.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * This class will have the basic logic to decide which set of inventory can fit into which box.
 */
public class PackagingUtils {

    /**
     * Receives debug traces of every slice, line, free region and placement built during a search.
     */
    private static final Logger LOG = LoggerFactory.getLogger(PackagingUtils.class);

    /**
     * This class denotes the item object in the package - such that the product
     * can have dimensions (length, width, height)
     */
    public static class Cuboid implements Comparable<Cuboid> {

        /** The diagonal vertex. */
        Vertex diagonalVertex = new Vertex(-1, -1, -1);

        /** The item id. */
        int id = 0;

        /**
         * Set while the search holds a position for this item. fitInThisPackage handles the first
         * item whose flag is false, and a failing branch leaves the flag false again, so a false
         * flag marks the item as pending for the caller's next try. fitInThisPackageType clears it
         * on entry.
         */
        public boolean isPlaced;

        /** The dimensions. */
        int len, wid, hei = 0;

        /** The start vertex. */
        Vertex startVertex = new Vertex(-1, -1, -1);

        /** The virtual spaces. */
        List<VirtualSpace> virtualSpaces = new ArrayList<VirtualSpace>();

        /**
         * Product of the three sides, computed in the constructor. compareTo sorts on it, and the
         * coarsened copies made in fitInThisPackageType overwrite it with the volume of the item
         * they copy.
         */
        int volume = 0;

        /**
         * Sides are stored as given. The start and diagonal vertices keep -1, -1, -1 until
         * setVertices places the item.
         */
        public Cuboid(int len, int wid, int hei) {

            this.len = len;
            this.wid = wid;
            this.hei = hei;

            // Computed in int arithmetic, so sides whose product exceeds Integer.MAX_VALUE wrap
            // around.
            this.volume = len * hei * wid;
        }

        @Override
        public int compareTo(Cuboid o) {
            // Orders larger volumes first, and equal volumes as equal.
            return Integer.compare(o.volume, this.volume);
        }

        /**
         * Set the start and end vertices of the item with the parent virtual space.
         * 
         * @param virtualSpace
         *            The parent virtual space.
         * @param vertex
         *            The first vertex of the item.
         * @param orientation
         *            the orientation of the item
         */
        protected void setVertices(VirtualSpace virtualSpace, Vertex vertex, Orientation.Orient orientation) {

            // Finds the index of the given corner in the space's vertex list. That list is sorted
            // by x, then y, then z, so for a space with positive extent on every axis the indexes
            // run: 0 start, 1 far z, 2 far y, 3 far y and z, 4 far x, 5 far x and z, 6 far x and
            // y, 7 diagonal. Vertex.equals matches on coordinates, so the first equal corner wins,
            // and a vertex not in the list leaves the index at 8.
            int vsVertex = 0;
            for (Vertex vert : virtualSpace.vertices) {
                if (vertex.equals(vert)) {
                    break;
                }
                vsVertex++;
            }

            // Chooses startVertex so that the item's own matching corner lands on the given
            // corner: on each axis where that corner is the far side of the space, the item's
            // extent along that axis is subtracted. Index 8 reaches the default and keeps the
            // previous startVertex.
            switch (vsVertex) {
            case 0:
                this.startVertex = new Vertex(vertex.x, vertex.y, vertex.z);
                break;
            case 1:
                // The extents along x, y and z for each orientation uid are: 0 len, wid, hei; 1
                // wid, len, hei; 2 len, hei, wid; 3 wid, hei, len; 4 hei, len, wid; 5 hei, wid,
                // len. Here only z is on the far side, so z loses the z extent: hei for uids 0 and
                // 1, wid for 2 and 4, len for 3 and 5.
                switch (orientation.uid) {
                case 0:
                case 1:
                    this.startVertex = new Vertex(vertex.x, vertex.y, vertex.z - hei);
                    break;
                case 2:
                case 4:
                    this.startVertex = new Vertex(vertex.x, vertex.y, vertex.z - wid);
                    break;
                case 3:
                case 5:
                    this.startVertex = new Vertex(vertex.x, vertex.y, vertex.z - len);
                    break;
                default:
                    ;
                }
                break;
            case 2:
                // Far y only: the y extent is subtracted, which is wid for uids 0 and 5, len for 1
                // and 4, and hei for 2 and 3.
                switch (orientation.uid) {
                case 0:
                case 5:
                    this.startVertex = new Vertex(vertex.x, (vertex.y - wid), vertex.z);
                    break;
                case 1:
                case 4:
                    this.startVertex = new Vertex(vertex.x, (vertex.y - len), vertex.z);
                    break;
                case 2:
                case 3:
                    this.startVertex = new Vertex(vertex.x, (vertex.y - hei), vertex.z);
                    break;
                default:
                    ;
                }
                break;
            case 3:
                // Far y and far z: both extents are subtracted. Example for uid 0 with corner 2,
                // 8, 9 and an item of len 3, wid 4, hei 5: the start becomes 2, 4, 4.
                switch (orientation.uid) {
                case 0:
                    this.startVertex = new Vertex(vertex.x, vertex.y - wid, vertex.z - hei);
                    break;
                case 1:
                    this.startVertex = new Vertex(vertex.x, vertex.y - len, vertex.z - hei);
                    break;
                case 2:
                    this.startVertex = new Vertex(vertex.x, vertex.y - hei, vertex.z - wid);
                    break;
                case 3:
                    this.startVertex = new Vertex(vertex.x, vertex.y - hei, vertex.z - len);
                    break;
                case 4:
                    this.startVertex = new Vertex(vertex.x, vertex.y - len, vertex.z - wid);
                    break;
                case 5:
                    this.startVertex = new Vertex(vertex.x, vertex.y - wid, vertex.z - len);
                    break;
                default:
                    ;
                }
                break;
            case 4:
                // Far x only: the x extent is subtracted, which is len for uids 0 and 2, wid for 1
                // and 3, and hei for 4 and 5.
                switch (orientation.uid) {
                case 0:
                case 2:
                    this.startVertex = new Vertex(vertex.x - len, vertex.y, vertex.z);
                    break;
                case 1:
                case 3:
                    this.startVertex = new Vertex(vertex.x - wid, vertex.y, vertex.z);
                    break;
                case 4:
                case 5:
                    this.startVertex = new Vertex(vertex.x - hei, vertex.y, vertex.z);
                    break;
                default:
                    ;
                }
                break;
            case 5:
                // Far x and far z: both extents are subtracted, following the uid table above,
                // while y keeps the corner's value.
                switch (orientation.uid) {
                case 0:
                    this.startVertex = new Vertex(vertex.x - len, vertex.y, vertex.z - hei);
                    break;
                case 1:
                    this.startVertex = new Vertex(vertex.x - wid, vertex.y, vertex.z - hei);
                    break;
                case 2:
                    this.startVertex = new Vertex(vertex.x - len, vertex.y, vertex.z - wid);
                    break;
                case 3:
                    this.startVertex = new Vertex(vertex.x - wid, vertex.y, vertex.z - len);
                    break;
                case 4:
                    this.startVertex = new Vertex(vertex.x - hei, vertex.y, vertex.z - wid);
                    break;
                case 5:
                    this.startVertex = new Vertex(vertex.x - hei, vertex.y, vertex.z - len);
                    break;
                default:
                    ;
                }
                break;
            case 6:
                // Far x and far y: both extents are subtracted, while z keeps the corner's value.
                switch (orientation.uid) {
                case 0:
                    this.startVertex = new Vertex(vertex.x - len, vertex.y - wid, vertex.z);
                    break;
                case 1:
                    this.startVertex = new Vertex(vertex.x - wid, vertex.y - len, vertex.z);
                    break;
                case 2:
                    this.startVertex = new Vertex(vertex.x - len, vertex.y - hei, vertex.z);
                    break;
                case 3:
                    this.startVertex = new Vertex(vertex.x - wid, vertex.y - hei, vertex.z);
                    break;
                case 4:
                    this.startVertex = new Vertex(vertex.x - hei, vertex.y - len, vertex.z);
                    break;
                case 5:
                    this.startVertex = new Vertex(vertex.x - hei, vertex.y - wid, vertex.z);
                    break;
                default:
                    ;
                }
                break;
            case 7:
                // Diagonal corner: all three extents are subtracted, so the item ends exactly at
                // the space's far corner.
                switch (orientation.uid) {
                case 0:
                    this.startVertex = new Vertex(vertex.x - len, vertex.y - wid, vertex.z - hei);
                    break;
                case 1:
                    this.startVertex = new Vertex(vertex.x - wid, (vertex.y - len), (vertex.z - hei));
                    break;
                case 2:
                    this.startVertex = new Vertex(vertex.x - len, (vertex.y - hei), (vertex.z - wid));
                    break;
                case 3:
                    this.startVertex = new Vertex(vertex.x - wid, (vertex.y - hei), (vertex.z - len));
                    break;
                case 4:
                    this.startVertex = new Vertex(vertex.x - hei, (vertex.y - len), (vertex.z - wid));
                    break;
                case 5:
                    this.startVertex = new Vertex(vertex.x - hei, (vertex.y - wid), (vertex.z - len));
                    break;
                }
                break;
            default:
                break;
            }

            // The diagonal is the start plus the same per-uid extents, so the two vertices span
            // len, wid and hei in the axis order of the chosen orientation. Example: uid 4 with
            // start 0, 0, 0 and an item of len 3, wid 4, hei 5 gives the diagonal 5, 3, 4.
            switch (orientation.uid) {
            case 0:
                this.diagonalVertex = new Vertex(this.startVertex.x + len, this.startVertex.y + wid,
                        this.startVertex.z + hei);
                break;
            case 1:
                this.diagonalVertex = new Vertex(this.startVertex.x + wid, this.startVertex.y + len,
                        this.startVertex.z + hei);
                break;
            case 2:
                this.diagonalVertex = new Vertex(this.startVertex.x + len, this.startVertex.y + hei,
                        this.startVertex.z + wid);
                break;
            case 3:
                this.diagonalVertex = new Vertex(this.startVertex.x + wid, this.startVertex.y + hei,
                        this.startVertex.z + len);
                break;
            case 4:
                this.diagonalVertex = new Vertex(this.startVertex.x + hei, this.startVertex.y + len,
                        this.startVertex.z + wid);
                break;
            case 5:
                this.diagonalVertex = new Vertex(this.startVertex.x + hei, this.startVertex.y + wid,
                        this.startVertex.z + len);
                break;
            }
        }

        @Override
        public String toString() {
            return "item id: " + this.id + " SV: " + startVertex.toString() + "EV: " + diagonalVertex.toString()
                    + ", " + this.len + "," + this.wid + "," + this.hei;
        }
    }

    /**
     * This class represents each linear configuration that are unique in relation with a group of
     * planar items.
     */
    private static class LinearConfiguration {

        /** The identifier. */
        int id;

        /** The linear items. */
        List<LineItem> linearItems = new ArrayList<>();

        /**
         * 0 when only segment lower edges fall on this y, 1 when only upper edges do or when the
         * line was added at y 0 with no item there, and 2 once both kinds meet.
         */
        int pointType;

        /** The Virtual Space. */
        List<LineItem> virtualLinearSpaces = new ArrayList<>();

        /**
         * x of the slice this line lies on; together with y it gives setVirtualLinearSpace a
         * position for a gap when the line has no items.
         */
        int x;

        int y;

        LinearConfiguration(int pointType, int id, int x, int y) {
            this.pointType = pointType;
            this.id = id;
            this.y = y;
            this.x = x;
        }

        /**
         * Adds the VLS to the virtual linear spaces.
         *
         * @param vls
         *            The VLS to be added.
         * @return true.
         */
        protected boolean checkAndAddVLS(LineItem vls) {

            this.virtualLinearSpaces.add(vls);
            return true;
        }

        /**
         * Method to generate the Linear Virtual Space of this line configuration.
         *
         * @param lineType
         *            The LineType that bounds the linear spaces.
         */
        protected void setVirtualLinearSpace(LineType lineType) {
            // start tracks the z where the next gap could begin. linearItems is sorted by start
            // vertex before this runs, which on one line orders the segments by z. Example with
            // height 10 and segments over z 0..3 and 5..8: the first starts at 0, so no gap is
            // added and start becomes 3; the second starts at 5, giving the gap 3..5, and start
            // becomes 8; after the loop the gap 8..10 is added.
            int start = 0;
            // The local x and y shadow the fields. They end up at the last segment's position, or
            // the line's own when there are no segments, and the closing gap uses them.
            int x = this.x, y = this.y, end = lineType.height;
            LineItem virtualLinearSpace = new LineItem();

            // Now iterate through each linear item to create linear spaces
            for (LineItem li : linearItems) {
                x = li.startVertex.x;
                y = li.startVertex.y;
                // A segment starting above start leaves a gap below it; a segment starting at or
                // below start adds no gap. Either way start moves to the segment's upper z.
                if (li.startVertex.z > start) {
                    virtualLinearSpace = new LineItem();
                    virtualLinearSpace.startVertex = new Vertex(li.startVertex.x, li.startVertex.y, start);
                    virtualLinearSpace.diagonalVertex = new Vertex(li.startVertex.x, li.startVertex.y, li.startVertex.z);

                    this.virtualLinearSpaces.add(virtualLinearSpace);
                    if (LOG.isDebugEnabled())
                        LOG.debug("Added VLS SV: " + virtualLinearSpace.startVertex + " EV: "
                                + virtualLinearSpace.diagonalVertex);
                    start = li.diagonalVertex.z;
                } else {
                    start = li.diagonalVertex.z;
                }
            }
            // Closing gap from the end of the last segment up to the plane height. With no
            // segments this is the whole line from 0 to the height.
            if (start < end) {
                virtualLinearSpace = new LineItem();
                virtualLinearSpace.startVertex = new Vertex(x, y, start);
                virtualLinearSpace.diagonalVertex = new Vertex(x, y, end);
                this.virtualLinearSpaces.add(virtualLinearSpace);
                if (LOG.isDebugEnabled())
                    LOG.debug("Added VLS to LC id: " + this.id + " SV: " + virtualLinearSpace.startVertex + " EV: "
                            + virtualLinearSpace.diagonalVertex);
            }
        }

        @Override
        public String toString() {
            return "id : " + id + " pointType : " + pointType + " x:" + x + " y:" + y;
        }

    }

    /**
     * This class represents a linear item which forms a part of a given linear space.
     */
    private static class LineItem implements Comparable<LineItem> {

        /** The end vertex. */
        Vertex diagonalVertex;

        /** The start vertex. */
        Vertex startVertex;

        /**
         * Orders segments by start vertex. On one line x and y are shared, so this sorts by z.
         */
        @Override
        public int compareTo(LineItem o) {
            return this.startVertex.compareTo(o.startVertex);
        }

        /**
         * Two segments are equal when both vertices match by coordinates; List.remove and contains
         * on the gap lists go by this.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            LineItem other = (LineItem) obj;
            if (diagonalVertex == null) {
                if (other.diagonalVertex != null)
                    return false;
            } else if (!diagonalVertex.equals(other.diagonalVertex))
                return false;
            if (startVertex == null) {
                if (other.startVertex != null)
                    return false;
            } else if (!startVertex.equals(other.startVertex))
                return false;
            return true;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((diagonalVertex == null) ? 0 : diagonalVertex.hashCode());
            result = prime * result + ((startVertex == null) ? 0 : startVertex.hashCode());
            return result;
        }

        @Override
        public String toString() {
            return "LineItem :  startVertex  -[ " + startVertex.toString() + " ] diagonalVertex - [ "
                    + diagonalVertex.toString() + " ] ";
        }
    }

    /**
     * This class denotes the lineType that bounds the linear spaces.
     */
    private static class LineType {

        /** The height. */
        int height;

    }

    /**
     * Holds the status of orientation Visited.
     */
    private static class Orientation {

        /** The is xyz orientation. */
        boolean isXYZVisited;

        /** The is y x z orientation. */
        boolean isYXZVisited;

        /** The is x z y orientation. */
        boolean isXZYVisited;

        /** The is z x y orientation. */
        boolean isZXYVisited;

        /** The is y z x orientation. */
        boolean isYZXVisited;

        /** The is z y x orientation. */
        boolean isZYXVisited;

        /**
         * Each constant names the axes along which len, wid and hei lie, in that order, so ZXY
         * puts len on z, wid on x and hei on y. uid is the key that the switches in setVertices
         * use, and it does not follow the order of declaration.
         */
        public enum Orient {

            XYZ(0), XZY(2), YXZ(1), YZX(4), ZXY(3), ZYX(5);

            private final int uid;

            private Orient(int uid) {
                this.uid = uid;
            }
        }
    }

    /**
     * This class denotes the package object in the package - such that the package
     * can have dimensions (length, width and height).
     */
    public static class PackageBox {
        /**
         * The search uses length as the x extent, width as y and height as z. getBestFitPackage
         * sorts the sides before its own checks, so for those checks the order in which the sides
         * are given does not matter.
         */
        private int boxHeight;

        private int boxLength;

        private int boxWidth;

        private String code;

        public PackageBox(String code, int boxLength, int boxWidth, int boxHeight) {
            this.code = code;
            this.boxHeight = boxHeight;
            this.boxLength = boxLength;
            this.boxWidth = boxWidth;
        }

        public int getBoxHeight() {
            return boxHeight;
        }

        public int getBoxLength() {
            return boxLength;
        }

        public int getBoxWidth() {
            return boxWidth;
        }

        public String getCode() {
            return code;
        }

        public void setBoxHeight(int boxHeight) {
            this.boxHeight = boxHeight;
        }

        public void setBoxLength(int boxLength) {
            this.boxLength = boxLength;
        }

        public void setBoxWidth(int boxWidth) {
            this.boxWidth = boxWidth;
        }

        public void setCode(String code) {
            this.code = code;
        }

    }

    /**
     * This class represents each planar configuration that are unique in relation with a group of
     * planar items.
     */
    private static class PlanarConfiguration {

        /** The identifier. */
        int id = 0;

        /** The planar items. */
        private final List<Plane> planarItems = new ArrayList<>();

        /**
         * Same encoding as on LinearConfiguration, here for item x edges: 0 lower edges only, 1
         * upper edges only, 2 both.
         */
        private int pointType;

        /** The Virtual planar Space. */
        private List<Plane> virtualPlanarSpaces = new ArrayList<>();

        /**
         * x of this slice. The planes and free rectangles built for it carry this x on both of
         * their vertices.
         */
        private final int x;

        PlanarConfiguration(int pointType, int id, int x) {
            this.pointType = pointType;
            this.id = id;
            this.x = x;
        }

        /**
         * Adds the VPS to the virtual planar spaces.
         *
         * @param vps
         *            The VPS to be added.
         * @return true.
         */
        protected boolean checkAndAddVPS(Plane vps) {
            this.virtualPlanarSpaces.add(vps);
            return true;
        }

        /**
         * Remove redundant VPS.
         */
        private void removeRedundantVPS() {

            // Keeps each free rectangle unless a different rectangle contains it on both y and z,
            // and keeps equal duplicates once. Containment is checked on closed edges, so a
            // rectangle sharing an edge with a larger one is still dropped. Example: next to 0..6
            // by 0..1, the piece y 2..6 by z 0..1 lies inside it and is dropped.
            List<Plane> finalListPI = new ArrayList<>();
            boolean shouldAdd = true;
            for (Plane pi : virtualPlanarSpaces) {

                for (Plane planarItem : virtualPlanarSpaces) {

                    // pi is inside planarItem when its start is at or above, and its diagonal at
                    // or below, planarItem's on both axes. x is the same across the slice and is
                    // not compared.
                    if (pi.startVertex.y >= planarItem.startVertex.y && pi.startVertex.z >= planarItem.startVertex.z) {
                        if (pi.diagonalVertex.y <= planarItem.diagonalVertex.y
                                && pi.diagonalVertex.z <= planarItem.diagonalVertex.z) {
                            if (!pi.equals(planarItem)) {
                                if (finalListPI.contains(pi)) {
                                    finalListPI.remove(pi);
                                    if (LOG.isDebugEnabled())
                                        LOG.debug("vps removeRedundantVPS: " + pi.toString() + "bcoz subset of pi: "
                                                + planarItem.toString());
                                }
                                shouldAdd = false;
                                break;
                            }
                        }
                    }
                }
                if (shouldAdd && !finalListPI.contains(pi)) {
                    finalListPI.add(pi);
                }
                shouldAdd = true;
            }
            // The list is replaced rather than edited, so a reference taken before this call does
            // not see the result.
            this.virtualPlanarSpaces = finalListPI;
        }

        /**
         * Method to generate the Planar Virtual Space of this planar configuration.
         *
         * @param planeType
         *            The planeType that bounds the planar spaces.
         * @param packageBox
         *            the package box
         */
        protected void setVirtualPlanarSpace(PlaneType planeType, PackageBox packageBox) {

            // A slice that no item crosses is free from y 0 to the plane width and from z 0 to the
            // plane height, as one rectangle.
            if (this.planarItems.size() == 0) {
                this.virtualPlanarSpaces = new ArrayList<>();
                Plane planarItem = new Plane();
                planarItem.startVertex = new Vertex(this.x, 0, 0);
                planarItem.diagonalVertex = new Vertex(this.x, planeType.width, planeType.height);
                this.virtualPlanarSpaces.add(planarItem);
                if (LOG.isDebugEnabled())
                    LOG.debug("Added planar vls: " + planarItem.toString());

                return;
            }

            // Otherwise the slice is cut into lines: one at each y where an item's rectangle
            // starts or ends (except at the box width), plus one at y 0. Each line lists the z
            // segments of the items that cover it, its free gaps come from setVirtualLinearSpace,
            // and each gap is then grown along y until a higher line has a segment overlapping it
            // in z.
            LineType lineType = new LineType();
            lineType.height = planeType.height;

            // Find out if the plane has unique positing in coordinate system
            int id = 0;
            // Example on a slice of width 6 and height 5 with one item over y 2..4 and z 1..3:
            // lines at 0, 2 and 4 have gaps 0..5, then 0..1 and 3..5, then 0..5. The final
            // rectangles are y 0..2 by z 0..5, 0..6 by 0..1, 0..6 by 3..5 and 4..6 by 0..5. The
            // map is keyed by y, so the loops below visit lines in rising y.
            SortedMap<Integer, LinearConfiguration> yToLinearConfigurationMap = new TreeMap<Integer, LinearConfiguration>();
            for (int i = 0; i < this.planarItems.size(); i++) {
                Plane pi = this.planarItems.get(i);
                // An item's lower y edge opens a line at that y.
                if (!yToLinearConfigurationMap.containsKey(pi.startVertex.y)) {
                    yToLinearConfigurationMap.put(pi.startVertex.y,
                            new LinearConfiguration(0, ++id, pi.startVertex.x, pi.startVertex.y));
                    if (LOG.isDebugEnabled())
                        LOG.debug("Added LC "
                                + yToLinearConfigurationMap.get(pi.startVertex.y).toString()
                                + " LI SP:" + pi.startVertex);
                } else {
                    // A lower edge falling on a line opened by an upper edge makes that line
                    // mixed.
                    if (yToLinearConfigurationMap.get(pi.startVertex.y).pointType == 1) {
                        yToLinearConfigurationMap.get(pi.startVertex.y).pointType = 2;
                        if (LOG.isDebugEnabled())
                            LOG.debug("Updated LC "
                                    + yToLinearConfigurationMap.get(pi.startVertex.y).toString()
                                    + " LI SP:" + pi.startVertex.y);
                    }
                }
                // Now the endPoint Y
                Vertex diagonalVertex = new Vertex(pi.startVertex.x, pi.diagonalVertex.y, pi.startVertex.z);
                // An upper y edge on the box width opens no line, since a gap starting there would
                // have no width.
                if (diagonalVertex.y == packageBox.getBoxWidth()) {
                    // The end point lies on the box boundary
                    continue;
                } else if (!yToLinearConfigurationMap.containsKey(diagonalVertex.y)) {
                    yToLinearConfigurationMap.put(diagonalVertex.y, new LinearConfiguration(1, ++id, diagonalVertex.x,
                            diagonalVertex.y));
                    if (LOG.isDebugEnabled())
                        LOG.debug("Added LC "
                                + yToLinearConfigurationMap.get(diagonalVertex.y).toString()
                                + " LI EP:" + diagonalVertex.y);
                } else {
                    // An upper edge falling on a line opened by a lower edge makes that line
                    // mixed.
                    if (yToLinearConfigurationMap.get(diagonalVertex.y).pointType == 0) {
                        yToLinearConfigurationMap.get(diagonalVertex.y).pointType = 2;
                        if (LOG.isDebugEnabled())
                            LOG.debug("Updated LC "
                                    + yToLinearConfigurationMap.get(diagonalVertex.y).toString()
                                    + " LI SP:" + diagonalVertex.y);
                    }
                }

            }

            // Make sure a linear configuration exists at y = 0
            if (!yToLinearConfigurationMap.containsKey(0)) {
                // A line at y 0 is added when no item starts there, so free space along the
                // slice's lower y edge is found as well.
                yToLinearConfigurationMap.put(0, new LinearConfiguration(1, ++id, this.x, 0));
            }

            // Now iterate through the SortedMap sorted on y and fill in the LineItems for
            // each linear configuration.
            for (Integer linePoint : yToLinearConfigurationMap.keySet()) {
                if (LOG.isDebugEnabled())
                    LOG.debug("Finding LC " + yToLinearConfigurationMap.get(linePoint).toString() + " : "
                            + linePoint);
                for (Plane pi : this.planarItems) {
                    // An item covers this line when the line lies at or above its lower y edge and
                    // strictly below its upper one, so a line on an item's upper edge is free of
                    // that item.
                    if (linePoint >= pi.startVertex.y && linePoint < pi.diagonalVertex.y) {
                        LineItem li = new LineItem();
                        li.startVertex = new Vertex(this.x, linePoint, pi.startVertex.z);
                        li.diagonalVertex = new Vertex(this.x, linePoint, pi.diagonalVertex.z);
                        yToLinearConfigurationMap.get(linePoint).linearItems.add(li);
                        if (LOG.isDebugEnabled())
                            LOG.debug("Added LI: SV: " + li.startVertex + " DV: " + li.diagonalVertex);
                    }
                }

                // Sorting by start vertex orders the segments by z, which setVirtualLinearSpace
                // relies on.
                Collections.sort(yToLinearConfigurationMap.get(linePoint).linearItems);

                // Only lines inside the box width get gaps.
                if (packageBox.getBoxWidth() > linePoint) {
                    yToLinearConfigurationMap.get(linePoint).setVirtualLinearSpace(lineType);
                }

            }

            // Both indexes count positions in the map's y order, so that only lines above the
            // current one are tested as blockers.
            int outerLCIndex = 0, innerLCIndex = 0;
            boolean breakTheLoop = false;

            for (LinearConfiguration outerLC : yToLinearConfigurationMap.values()) {
                if (LOG.isDebugEnabled())
                    LOG.debug("outerLC : " + outerLC.toString());
                // Gaps are taken from the front of the list. Splitting a gap appends its leftover
                // pieces to the same list, so this runs until every piece has been grown into a
                // rectangle.
                while (outerLC.virtualLinearSpaces.size() > 0) {
                    LineItem vls = outerLC.virtualLinearSpaces.get(0);
                    if (LOG.isDebugEnabled())
                        LOG.debug("vls : " + vls.toString());
                    innerLCIndex = 0;
                    breakTheLoop = false;
                    for (LinearConfiguration innerLC : yToLinearConfigurationMap.values()) {
                        if (breakTheLoop) {
                            if (LOG.isDebugEnabled())
                                LOG.debug("Breaking the loop innerLC");
                            break;
                        }
                        // Lines at or below the current one are skipped by position.
                        if (innerLCIndex <= outerLCIndex) {
                            innerLCIndex++;
                            continue;
                        }
                        if (LOG.isDebugEnabled())
                            LOG.debug("innerLC : " + innerLC.toString());
                        for (int j = 0; j < innerLC.linearItems.size(); j++) {
                            if (breakTheLoop) {
                                if (LOG.isDebugEnabled())
                                    LOG.debug("Breaking the loop innerLC line items");
                                break;
                            }
                            LineItem tempItem = innerLC.linearItems.get(j);
                            // The first segment on a higher line that overlaps the gap in z stops
                            // the gap at that line's y. Touching ends do not count: a gap 0..1
                            // passes a segment 1..3.
                            if (vls.startVertex.z < tempItem.diagonalVertex.z
                                    && vls.diagonalVertex.z > tempItem.startVertex.z) {
                                // The gap starts below the blocking segment and ends within it, so
                                // the part below it stays queued for further extension.
                                if (vls.startVertex.z < tempItem.startVertex.z
                                        && vls.diagonalVertex.z <= tempItem.diagonalVertex.z) {
                                    LineItem virtualLinearSpace = new LineItem();
                                    virtualLinearSpace.startVertex = new Vertex(vls.startVertex.x, vls.startVertex.y,
                                            vls.startVertex.z);
                                    virtualLinearSpace.diagonalVertex = new Vertex(vls.startVertex.x, vls.startVertex.y,
                                            tempItem.startVertex.z);
                                    outerLC.checkAndAddVLS(virtualLinearSpace);
                                } else if (vls.startVertex.z >= tempItem.startVertex.z
                                        && vls.diagonalVertex.z > tempItem.diagonalVertex.z) {
                                    // The gap starts inside the segment and reaches above it, so
                                    // the part above the segment stays queued.
                                    LineItem virtualLinearSpace = new LineItem();
                                    virtualLinearSpace.startVertex = new Vertex(vls.startVertex.x, vls.startVertex.y,
                                            tempItem.diagonalVertex.z);
                                    virtualLinearSpace.diagonalVertex = new Vertex(vls.diagonalVertex.x,
                                            vls.diagonalVertex.y, vls.diagonalVertex.z);
                                    outerLC.checkAndAddVLS(virtualLinearSpace);
                                } else if (vls.startVertex.z < tempItem.startVertex.z
                                        && vls.diagonalVertex.z > tempItem.diagonalVertex.z) {
                                    // The gap encloses the segment, so both the part below it and
                                    // the part above it stay queued. Example: a gap 0..5 against a
                                    // segment 1..3 queues 0..1 and 3..5.
                                    LineItem virtualLinearSpace = new LineItem();
                                    virtualLinearSpace.startVertex = new Vertex(vls.startVertex.x, vls.startVertex.y,
                                            vls.startVertex.z);
                                    virtualLinearSpace.diagonalVertex = new Vertex(vls.diagonalVertex.x,
                                            vls.diagonalVertex.y, tempItem.startVertex.z);
                                    outerLC.checkAndAddVLS(virtualLinearSpace);

                                    virtualLinearSpace = new LineItem();
                                    virtualLinearSpace.startVertex = new Vertex(vls.startVertex.x, vls.startVertex.y,
                                            tempItem.diagonalVertex.z);
                                    virtualLinearSpace.diagonalVertex = new Vertex(vls.diagonalVertex.x,
                                            vls.diagonalVertex.y, vls.diagonalVertex.z);
                                    outerLC.checkAndAddVLS(virtualLinearSpace);
                                }

                                // The whole gap becomes a rectangle from its own y up to the
                                // blocking line's y. When the gap lies within the segment, no
                                // piece is queued and the gap ends here.
                                Plane planarItem = new Plane();
                                planarItem.startVertex = new Vertex(vls.startVertex.x, vls.startVertex.y,
                                        vls.startVertex.z);
                                planarItem.diagonalVertex = new Vertex(vls.startVertex.x, tempItem.startVertex.y,
                                        vls.diagonalVertex.z);
                                this.virtualPlanarSpaces.add(planarItem);
                                LOG.debug("Added planar vls: " + planarItem.toString());
                                // Removing the gap and setting the flag ends the search of higher
                                // lines for it; the outer while then takes the next queued gap.
                                outerLC.virtualLinearSpaces.remove(vls);
                                breakTheLoop = true;
                            }
                        }
                        innerLCIndex++;
                    }

                    // No higher line blocked the gap, so it runs up to the plane width.
                    if (!breakTheLoop) {
                        Plane planarItem = new Plane();
                        planarItem.startVertex = new Vertex(vls.startVertex.x, vls.startVertex.y, vls.startVertex.z);
                        planarItem.diagonalVertex = new Vertex(vls.startVertex.x, planeType.width, vls.diagonalVertex.z);
                        this.virtualPlanarSpaces.add(planarItem);
                        outerLC.virtualLinearSpaces.remove(vls);
                    }

                }
                outerLCIndex++;
            }

            // In this call we wont be checking for vps = another_vps + plans + item
            removeRedundantVPS();

        }

        @Override
        public String toString() {
            return "id : " + id + " pointType : " + pointType + " x:" + x;
        }

    }

    /**
     * This class represents a planar item which forms a part of a given plane.
     */
    private static class Plane implements Comparable<Plane> {

        /** The end vertex. */
        Vertex diagonalVertex;

        /** The start vertex. */
        Vertex startVertex;

        @Override
        public int compareTo(Plane o) {
            // Orders rectangles by start vertex, which on one slice means by y, then z.
            return this.startVertex.compareTo(o.startVertex);
        }

        /**
         * Equal when both vertices match by coordinates; contains and remove on the rectangle
         * lists go by this.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            Plane other = (Plane) obj;
            if (diagonalVertex == null) {
                if (other.diagonalVertex != null)
                    return false;
            } else if (!diagonalVertex.equals(other.diagonalVertex))
                return false;
            if (startVertex == null) {
                if (other.startVertex != null)
                    return false;
            } else if (!startVertex.equals(other.startVertex))
                return false;
            return true;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((diagonalVertex == null) ? 0 : diagonalVertex.hashCode());
            result = prime * result + ((startVertex == null) ? 0 : startVertex.hashCode());
            return result;
        }

        @Override
        public String toString() {
            return "PlanarItem :  startVertex  -[ " + startVertex.toString() + " ] diagonalVertex - [ "
                    + diagonalVertex.toString() + " ] ";
        }
    }

    /**
     * This class denotes the planeType that bounds the planar spaces.
     */
    private static class PlaneType {

        /** The height. */
        int height;

        /** The width. */
        int width;

    }

    /**
     * This class helps to store a vertex.
     */
    private static class Vertex implements Comparable<Vertex> {

        /*
         * we can have 6 orientations XYZ XZY YXZ YZX ZXY ZYX
         */
        Orientation orientation = new Orientation();

        /** The x coordinate. */
        int x = 0;

        /** The y coordinate. */
        int y = 0;

        /** The z coordinate. */
        int z = 0;

        /**
         * Coordinates below -1 print a line to standard error and are stored anyway. -1 itself
         * passes, as Cuboid uses it for vertices not yet set.
         */
        Vertex(int x, int y, int z) {
            if (x < -1 || y < -1 || z < -1) {
                System.err.println("stop");
            }
            this.x = x;
            this.y = y;
            this.z = z;
        }

        @Override
        public int compareTo(Vertex o) {
            // Orders by x, then y, then z. VirtualSpace relies on this order to number its corners
            // the way setVertices expects.
            if (x < o.x)
                return -1;
            else if (x > o.x)
                return 1;
            else if (y < o.y)
                return -1;
            else if (y > o.y)
                return 1;
            else if (z < o.z)
                return -1;
            else if (z > o.z)
                return 1;
            return 0;
        }

        @Override
        public boolean equals(Object obj) {
            // Compares coordinates only and ignores the orientation flags. The argument is cast
            // without a type check, so a non-Vertex argument throws ClassCastException and null
            // throws NullPointerException.
            return this.x == ((Vertex) obj).x && this.y == ((Vertex) obj).y && this.z == ((Vertex) obj).z;
        }

        /**
         * Checks if is visited.
         *
         * @return true, if is visited
         */
        boolean isVisited() {
            // True only when all six orientations are marked, meaning no orientation is left to
            // try at this corner.
            return this.orientation.isXYZVisited && this.orientation.isYXZVisited && this.orientation.isXZYVisited
                    && this.orientation.isZXYVisited && this.orientation.isYZXVisited && this.orientation.isZYXVisited;
        }

        /**
         * Sets the visited.
         * 
         * @param visited
         *            the new visited
         */
        void setIsVisited(boolean visited) {
            this.orientation.isXYZVisited = visited;
            this.orientation.isYXZVisited = visited;
            this.orientation.isXZYVisited = visited;
            this.orientation.isZXYVisited = visited;
            this.orientation.isYZXVisited = visited;
            this.orientation.isZYXVisited = visited;
        }

        @Override
        public String toString() {
            return "vertex - " + this.x + ", " + this.y + ", " + this.z;
        }

    }

    /**
     * This class deals with individual Virtual space may not be occupied. It has a start and an end
     * vertex defining the region.
     */
    private static class VirtualSpace implements Comparable<VirtualSpace> {

        /** The end point of the space (X,Y,Z). */
        private Vertex diagonalVertex = new Vertex(0, 0, 0);

        /** The start point of the space (X,Y,Z). */
        private Vertex startVertex = new Vertex(0, 0, 0);

        /** The vertices. */
        private final List<Vertex> vertices = new ArrayList<>();

        /**
         * The given start and end objects themselves become corners, so their flags are part of
         * this space's state; the other six corners are new vertices.
         */
        public VirtualSpace(Vertex start, Vertex end) {
            this.startVertex = start;
            this.diagonalVertex = end;
            // v1
            vertices.add(this.startVertex);
            // v2
            vertices.add(new Vertex(this.startVertex.x, this.startVertex.y, this.diagonalVertex.z));
            // v3
            vertices.add(new Vertex(this.startVertex.x, this.diagonalVertex.y, this.startVertex.z));
            // v4
            vertices.add(new Vertex(this.diagonalVertex.x, this.startVertex.y, this.startVertex.z));
            // v5
            vertices.add(new Vertex(this.diagonalVertex.x, this.diagonalVertex.y, this.startVertex.z));
            // v6
            vertices.add(new Vertex(this.diagonalVertex.x, this.startVertex.y, this.diagonalVertex.z));
            // v7
            vertices.add(new Vertex(this.startVertex.x, this.diagonalVertex.y, this.diagonalVertex.z));
            // v8
            vertices.add(this.diagonalVertex);
            // After sorting, a space with positive extent on every axis has its corners in the
            // order that setVertices expects. Example for start 0, 0, 0 and end 2, 3, 4: 0,0,0;
            // 0,0,4; 0,3,0; 0,3,4; 2,0,0; 2,0,4; 2,3,0; 2,3,4.
            Collections.sort(this.vertices);
        }

        /**
         * Check if the item fits into the virtual space. If the item fits, the orientations in which
         * it does not fit are marked as visited on all vertices.
         *
         * @param item
         *            The item to be fitted in the virtual space.
         * @return true if the item fits into the virtual space.
         */
        protected boolean canPlaceItem(Cuboid item) {
            // Extents of the space along each axis.
            int x = this.diagonalVertex.x - this.startVertex.x;
            int y = this.diagonalVertex.y - this.startVertex.y;
            int z = this.diagonalVertex.z - this.startVertex.z;

            // The sides of the space and of the item are both sorted longest first, so the first
            // test passes when the item fits in at least one orientation, whichever it is.
            int VSDim1 = Math.max(x, Math.max(y, z));
            int VSDim3 = Math.min(x, Math.min(y, z));
            int VSDim2 = x + y + z - VSDim1 - VSDim3;

            int itemDim1 = Math.max(item.len, Math.max(item.wid, item.hei));
            int itemDim3 = Math.min(item.len, Math.min(item.wid, item.hei));
            int itemDim2 = item.len + item.wid + item.hei - itemDim1 - itemDim3;

            // First check the sorted dimensions
            if (VSDim1 >= itemDim1 && VSDim2 >= itemDim2 && VSDim3 >= itemDim3) {
                // then the volume
                if (x * y * z < item.len * item.wid * item.hei) {
                    // An item that fails marks every orientation at every corner as tried, so the
                    // search skips this space.
                    this.setIsVisited(true);
                    return false;
                }

                // An orientation counts as visited when the item does not fit in it
                boolean isXYZ = x < item.len || y < item.wid || z < item.hei;
                boolean isXZY = x < item.len || z < item.wid || y < item.hei;
                boolean isYXZ = y < item.len || x < item.wid || z < item.hei;
                boolean isYZX = y < item.len || z < item.wid || x < item.hei;
                boolean isZXY = z < item.len || x < item.wid || y < item.hei;
                boolean isZYX = z < item.len || y < item.wid || x < item.hei;

                // Every corner gets the same marks, so each corner offers the search the same set
                // of fitting orientations.
                for (Vertex vertex : this.vertices) {
                    vertex.orientation.isXYZVisited = isXYZ;
                    vertex.orientation.isXZYVisited = isXZY;
                    vertex.orientation.isYXZVisited = isYXZ;
                    vertex.orientation.isYZXVisited = isYZX;
                    vertex.orientation.isZXYVisited = isZXY;
                    vertex.orientation.isZYXVisited = isZYX;
                }
                // Returning true does not place the item; fitInThisPackage then tries each corner
                // with each unmarked orientation.
                return true;
            }
            this.setIsVisited(true);
            return false;
        }

        @Override
        public int compareTo(VirtualSpace o) {
            // Spaces sort by start vertex, then by diagonal, so after getVirtualSpaces sorts them
            // the search tries first the ones nearest the origin in x, then y, then z.
            if (this.startVertex.compareTo(o.startVertex) != 0)
                return this.startVertex.compareTo(o.startVertex);
            // start vertices are equal
            return this.diagonalVertex.compareTo(o.diagonalVertex);
        }

        /**
         * Equal when start and diagonal match by coordinates; removeRedundantVS uses this to keep
         * duplicates once.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            VirtualSpace other = (VirtualSpace) obj;
            if (this.diagonalVertex == null) {
                if (other.diagonalVertex != null)
                    return false;
            } else if (!diagonalVertex.equals(other.diagonalVertex))
                return false;
            if (this.startVertex == null) {
                if (other.startVertex != null)
                    return false;
            } else if (!startVertex.equals(other.startVertex))
                return false;
            return true;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((diagonalVertex == null) ? 0 : diagonalVertex.hashCode());
            result = prime * result + ((startVertex == null) ? 0 : startVertex.hashCode());
            return result;
        }

        /**
         * Checks if is visited.
         *
         * @return true, if is visited
         */
        boolean isVisited() {
            // True only when every corner is fully marked.
            boolean visited = true;
            for (Vertex vertex : this.vertices) {
                visited = visited && vertex.isVisited();
            }
            return visited;
        }

        /**
         * Sets the visited.
         * 
         * @param visited
         *            the new visited
         */
        void setIsVisited(boolean visited) {
            for (Vertex vertex : this.vertices) {
                vertex.setIsVisited(visited);
            }
        }

        @Override
        public String toString() {
            return "Virtual Space: SV: " + this.startVertex.toString() + "DV: " + this.diagonalVertex.toString();
        }
    }

    /**
     * Fit in this package.
     *
     * @param packageBox
     *            the package box
     * @param itemObjects
     *            the item objects
     * @param placeItemObjects
     *            the place item objects
     * @return true, if successful
     */
    private static boolean fitInThisPackage(PackageBox packageBox, List<Cuboid> itemObjects, // items to place
            List<Cuboid> placeItemObjects) { // items which are placed

        // A copy, so items placed in this frame and in deeper ones never reach the caller's list,
        // and a failed branch leaves the caller's list as it was.
        List<Cuboid> placedItemObjects = new ArrayList<>(placeItemObjects);

        // Only the first item in list order whose flag is false is handled. Each branch inside
        // returns, so later items wait for the recursive call.
        for (Cuboid item : itemObjects) {
            if (!item.isPlaced) {

                // Free spaces are rebuilt from the items placed along the current path, using
                // their latest vertices, and each space comes with new corner vertices whose flags
                // start cleared.
                item.virtualSpaces = getVirtualSpaces(packageBox, placedItemObjects);

                // Spaces are tried in the sorted order that getVirtualSpaces returns.
                for (VirtualSpace virtualSpace : item.virtualSpaces) {
                    if (virtualSpace.canPlaceItem(item)) {
                        // The item is added once; later tries only change its vertices, which the
                        // deeper getVirtualSpaces calls read.
                        if (!placedItemObjects.contains(item)) {
                            placedItemObjects.add(item);
                        }

                        // The corner loop below keeps marking one orientation per pass until each
                        // corner is fully marked, so one pass over the corners completes the
                        // space.
                        while (!virtualSpace.isVisited()) {

                            for (Vertex vertex : virtualSpace.vertices) {

                                // One orientation is marked and tried per pass, in the order XYZ,
                                // YXZ, XZY, ZXY, YZX, ZYX. Orientations that canPlaceItem marked
                                // as not fitting are skipped.
                                while (!vertex.isVisited()) {

                                    if (!vertex.orientation.isXYZVisited) {
                                        vertex.orientation.isXYZVisited = true;
                                        item.setVertices(virtualSpace, vertex, Orientation.Orient.XYZ);

                                        item.isPlaced = true;
                                    } else if (!vertex.orientation.isYXZVisited) {
                                        vertex.orientation.isYXZVisited = true;
                                        item.setVertices(virtualSpace, vertex, Orientation.Orient.YXZ);

                                        item.isPlaced = true;
                                    } else if (!vertex.orientation.isXZYVisited) {
                                        vertex.orientation.isXZYVisited = true;
                                        item.setVertices(virtualSpace, vertex, Orientation.Orient.XZY);

                                        item.isPlaced = true;
                                    } else if (!vertex.orientation.isZXYVisited) {
                                        vertex.orientation.isZXYVisited = true;
                                        item.setVertices(virtualSpace, vertex, Orientation.Orient.ZXY);

                                        item.isPlaced = true;
                                    } else if (!vertex.orientation.isYZXVisited) {
                                        vertex.orientation.isYZXVisited = true;
                                        item.setVertices(virtualSpace, vertex, Orientation.Orient.YZX);

                                        item.isPlaced = true;
                                    } else if (!vertex.orientation.isZYXVisited) {

                                        vertex.orientation.isZYXVisited = true;

                                        item.setVertices(virtualSpace, vertex, Orientation.Orient.ZYX);
                                        item.isPlaced = true;
                                    }
                                    // isPlaced is always true here, because while a corner has an
                                    // unmarked orientation one of the branches above runs and sets
                                    // it.
                                    if (item.isPlaced) {

                                        LOG.debug("Item placed at: " + item.toString());

                                        // Recursion places the remaining items. Its result is
                                        // written back, so a failure leaves this item unplaced
                                        // until the next orientation or corner sets the flag
                                        // again.
                                        item.isPlaced = fitInThisPackage(packageBox, itemObjects, placedItemObjects);
                                        if (item.isPlaced) {
                                            LOG.debug("Item object placed: " + item.toString());
                                            return true;
                                        }
                                    }
                                }
                            }
                        }

                    } else {
                        // A space the item does not fit is marked as fully tried; canPlaceItem has
                        // already done the same.
                        virtualSpace.setIsVisited(true);
                    }
                }
                // Every space, corner and orientation failed for this item, so the caller moves on
                // to its own next option.
                return false;
            }
        }
        // Reached only when no item has a false flag, meaning all items are placed.
        return true; // which means all items are placed
    }

    /**
     * Check if the items can fit in the package.
     * 
     * @param packageBox
     *            The package to be compared with.
     * @param itemObjects
     *            The list of items.
     * @return true if all the items fit in the package.
     * 
     */
    public static boolean fitInThisPackageType(PackageBox packageBox, List<Cuboid> itemObjects) {

        // Flags left by an earlier call are cleared, so that every item is packed again.
        for (Cuboid item : itemObjects) {
            item.isPlaced = false;
        }

        // For more than five items, all sizes are coarsened by the smallest side found among the
        // items. Item sides are rounded up by one step and box sides rounded down. For example,
        // with a smallest side of 3, an item of 7x3x5 becomes 3x2x2 and a box of 20x10x9 becomes
        // 6x3x3. The coarsened sizes go to copies, which are then packed, so the given items and box
        // keep their sizes.
        if (itemObjects.size() > 5) {
            // Starts at Integer.MAX_VALUE so that the first item's shortest side replaces it.
            int smallestSide = Integer.MAX_VALUE;
            for (Cuboid io : itemObjects) {
                smallestSide = Math.min(smallestSide, Math.min(io.len, Math.min(io.wid, io.hei)));
            }
            LOG.debug("Smallest side :" + smallestSide);
            // A zero side would make the divisions below throw ArithmeticException, so 1 is used
            // instead, which only adds one to each item side.
            if (smallestSide == 0)
                smallestSide = 1;
            List<Cuboid> coarsened = new ArrayList<>();
            for (Cuboid cuboid : itemObjects) {
                // Each copy is a new object with a false isPlaced flag and unset vertices, so on
                // this path the search does not write into the caller's items.
                Cuboid coarse = new Cuboid(cuboid.len / smallestSide + 1, cuboid.wid / smallestSide + 1,
                        cuboid.hei / smallestSide + 1);
                // The copy keeps the given volume, so the items are still sorted by their own size.
                coarse.volume = cuboid.volume;
                coarsened.add(coarse);
            }
            // From here the local list refers to the copies, and the caller's list keeps its
            // order.
            itemObjects = coarsened;

            packageBox = new PackageBox(packageBox.getCode(), packageBox.getBoxLength() / smallestSide,
                    packageBox.getBoxWidth() / smallestSide, packageBox.getBoxHeight() / smallestSide);

        }

        /*
         * sort the item objects by descending volume
         */
        Collections.sort(itemObjects);

        // With five items or fewer, the sort above reorders the caller's list in place, and the
        // search writes vertices, isPlaced and virtualSpaces into the caller's own Cuboid objects.
        List<Cuboid> placedItemObjects = new ArrayList<>();
        // The list must not be empty, as get(0) throws IndexOutOfBoundsException on an empty list.
        // The item with the largest volume goes first, and ties keep their list order because
        // Collections.sort is stable.
        Cuboid firstItem = itemObjects.get(0);
        firstItem.virtualSpaces = getVirtualSpaces(packageBox, placedItemObjects);

        // With no items placed, getVirtualSpaces returns the whole box as its only space.
        VirtualSpace virtualSpace = firstItem.virtualSpaces.get(0);
        // The first item is added before the fit test, so the recursive calls see it among the
        // placed items.
        placedItemObjects.add(firstItem);
        // If the first item fits the box in no orientation, the method falls through and returns
        // false.
        if (virtualSpace.canPlaceItem(firstItem)) {
            // first vertex
            Vertex vertex = virtualSpace.vertices.get(0);
            // Only the origin corner is tried for the first item, with each fitting orientation in
            // turn, and each placement is followed by a search for the remaining items.
            while (!vertex.isVisited()) {
                if (!vertex.orientation.isXYZVisited) {
                    vertex.orientation.isXYZVisited = true;
                    firstItem.setVertices(virtualSpace, vertex, Orientation.Orient.XYZ);

                    firstItem.isPlaced = true;
                } else if (!vertex.orientation.isYXZVisited) {
                    vertex.orientation.isYXZVisited = true;
                    firstItem.setVertices(virtualSpace, vertex, Orientation.Orient.YXZ);

                    firstItem.isPlaced = true;
                } else if (!vertex.orientation.isXZYVisited) {
                    vertex.orientation.isXZYVisited = true;
                    firstItem.setVertices(virtualSpace, vertex, Orientation.Orient.XZY);

                    firstItem.isPlaced = true;
                } else if (!vertex.orientation.isZXYVisited) {
                    vertex.orientation.isZXYVisited = true;
                    firstItem.setVertices(virtualSpace, vertex, Orientation.Orient.ZXY);

                    firstItem.isPlaced = true;
                } else if (!vertex.orientation.isYZXVisited) {
                    vertex.orientation.isYZXVisited = true;
                    firstItem.setVertices(virtualSpace, vertex, Orientation.Orient.YZX);

                    firstItem.isPlaced = true;
                } else if (!vertex.orientation.isZYXVisited) {
                    vertex.orientation.isZYXVisited = true;

                    firstItem.setVertices(virtualSpace, vertex, Orientation.Orient.ZYX);
                    firstItem.isPlaced = true;

                }
                if (firstItem.isPlaced) {
                    // On failure the flag goes back to false and the loop tries the next
                    // orientation; once all six are marked the loop ends and false is returned.
                    firstItem.isPlaced = fitInThisPackage(packageBox, itemObjects, placedItemObjects);

                    if (firstItem.isPlaced) {
                        LOG.debug("Item object placed: " + firstItem.toString());
                        return true;
                    }

                }
            }

        }
        LOG.debug("Cannot fit these items");

        return false;
    }

    /**
     * Get the best storage box for the given item objects.
     * 
     * @param items
     *            The list of items to be fit.
     * @param packages
     *            The list of package that will be compared against.
     * @return the best storage box, or null if none fits.
     */
    public static PackageBox getBestFitPackage(List<Cuboid> items, List<PackageBox> packages) {

        // Volumes are summed as double, but each item's product is an int computed before it is
        // widened.
        double totalVolume = 0;
        double packageVolume = 0;
        int packageMinDim1 = 0, packageMinDim2 = 0, packageMinDim3 = 0;

        int itemMaxDim1 = 0, itemMaxDim2 = 0, itemMaxDim3 = 0;
        int packageDim1 = 0, packageDim2 = 0, packageDim3 = 0;

        // For each item the sides are sorted longest first, and the packageMin values keep the
        // largest longest side, the largest middle side and the largest shortest side across all
        // items. Example: items 4x2x3 and 1x5x1 sort to 4, 3, 2 and 5, 1, 1, giving 5, 3, 2.
        for (Cuboid item : items) {
            totalVolume += item.hei * item.len * item.wid;
            itemMaxDim1 = Math.max(item.hei, Math.max(item.len, item.wid));
            itemMaxDim3 = Math.min(item.hei, Math.min(item.len, item.wid));
            itemMaxDim2 = item.hei + item.len + item.wid - itemMaxDim1 - itemMaxDim3;
            packageMinDim1 = Math.max(packageMinDim1, itemMaxDim1);
            packageMinDim2 = Math.max(packageMinDim2, itemMaxDim2);
            packageMinDim3 = Math.max(packageMinDim3, itemMaxDim3);
        }

        // Boxes are checked in list order and the first one that passes is returned, so the
        // caller's order decides which box wins among several that fit.
        for (PackageBox shipPackage : packages) {

            // The box sides are sorted the same way, so the side test does not depend on which
            // side the box calls length, width or height.
            packageVolume = shipPackage.getBoxHeight() * shipPackage.getBoxLength() * shipPackage.getBoxWidth();
            packageDim1 = Math.max(shipPackage.getBoxHeight(),
                    Math.max(shipPackage.getBoxLength(), shipPackage.getBoxWidth()));
            packageDim3 = Math.min(shipPackage.getBoxHeight(),
                    Math.min(shipPackage.getBoxLength(), shipPackage.getBoxWidth()));
            packageDim2 = shipPackage.getBoxHeight() + shipPackage.getBoxLength() + shipPackage.getBoxWidth()
                    - packageDim1 - packageDim3;
            // A box needs at least 2 percent more volume than all items together. Example: items
            // with a total volume of 29 need at least 29.58, so a box of 6x3x2 with volume 36 goes
            // on, and its sorted sides 6, 3, 2 cover 5, 3, 2 as well.
            if(packageVolume < 1.02 * totalVolume){
                continue;
            }
            else if (packageMinDim1 <= packageDim1 && packageMinDim2 <= packageDim2 && packageMinDim3 <= packageDim3) {
                // This call leaves the sizes of the items and the box as they are, so each box is
                // checked against the items as given.
                if (fitInThisPackageType(shipPackage, items)) {
                    // With five items or fewer, the caller's items now hold the vertices of the
                    // packing found; with more, the packing was done on coarsened copies and the
                    // vertices found stay on those copies.
                    return shipPackage;
                }
            }
        }

        // No box passed the volume test, the side test and the search.
        return null;
    }

    /**
     * This method returns the list of Virtual Spaces corresponding to the set of item objects
     * provided.
     * 
     * @param packageBox
     *            The package box under consideration.
     * @param itemObjects
     *            The list of item objects already present in the box.
     * @return the virtual spaces list.
     */
    private static List<VirtualSpace> getVirtualSpaces(PackageBox packageBox, List<Cuboid> itemObjects) {


        // Free space is found in three stages. The box is cut into slices at the items' x edges,
        // each slice's free rectangles are found by PlanarConfiguration, and each rectangle is
        // grown along x until a later slice has an item rectangle overlapping it in y and z.
        // Example: in a box of length 10, width 6 and height 5, with one item filling x 0..4
        // across the full width and height, the slice at x 0 has no free rectangle and the slice
        // at x 4 is empty, so the result is one space from 4, 0, 0 to 10, 6, 5.
        List<VirtualSpace> returnList = new ArrayList<>();

        // With nothing placed, the whole box is one space from the origin to length, width and
        // height.
        if (itemObjects.size() == 0) {
            VirtualSpace vs = new VirtualSpace(new Vertex(0, 0, 0),
                    new Vertex(packageBox.getBoxLength(), packageBox.getBoxWidth(), packageBox.getBoxHeight()));
            returnList.add(vs);
            return returnList;
        }


        PlaneType planeType = new PlaneType();
        planeType.width = packageBox.getBoxWidth();
        planeType.height = packageBox.getBoxHeight();
        // Keyed by x, so the slices are visited in rising x.
        SortedMap<Integer, PlanarConfiguration> xToPlanarConfigurationMap = new TreeMap<Integer, PlanarConfiguration>();
        int id = 0;
        for (Cuboid itemObj : itemObjects) {
            if (!xToPlanarConfigurationMap.containsKey(itemObj.startVertex.x)) {
                xToPlanarConfigurationMap.put(itemObj.startVertex.x,
                        new PlanarConfiguration(0, ++id, itemObj.startVertex.x));
                LOG.debug("Added PC " + xToPlanarConfigurationMap.get(itemObj.startVertex.x).toString() + " PI SP:"
                        + itemObj.startVertex.x);
            } else {
                if (xToPlanarConfigurationMap.get(itemObj.startVertex.x).pointType == 1) {
                    xToPlanarConfigurationMap.get(itemObj.startVertex.x).pointType = 2;
                    LOG.debug("Updated PC " + xToPlanarConfigurationMap.get(itemObj.startVertex.x).toString() + " PI SP:"
                            + itemObj.startVertex.x);
                }
            }

            // Now the endPoint X
            Vertex diagonalVertex = new Vertex(itemObj.diagonalVertex.x, itemObj.startVertex.y, itemObj.startVertex.z);
            // An item ending on the box length opens no slice, since free space starting there
            // would have no length.
            if (diagonalVertex.x == packageBox.getBoxLength()) {
                // The end point lies on the box boundary
                continue;
            } else if (!xToPlanarConfigurationMap.containsKey(diagonalVertex.x)) {
                xToPlanarConfigurationMap.put(diagonalVertex.x, new PlanarConfiguration(1, ++id, diagonalVertex.x));
            } else {
                if (xToPlanarConfigurationMap.get(itemObj.startVertex.x).pointType == 0) {
                    xToPlanarConfigurationMap.get(itemObj.startVertex.x).pointType = 2;
                }
            }

        }

        // Now iterate through the SortedMap sorted on x and fill in the PlanarItems for
        // each planar configuration.
        for (Integer xValue : xToPlanarConfigurationMap.keySet()) {
            LOG.debug("Finding PC: " + xToPlanarConfigurationMap.get(xValue).id + " : " + xValue);
            for (Cuboid itemObj : itemObjects) {
                // An item crosses this slice when the slice lies at or past its lower x edge and
                // strictly before its upper one; its y-z rectangle at this x becomes a plane.
                if (xValue >= itemObj.startVertex.x && xValue < itemObj.diagonalVertex.x) {
                    Plane pi = new Plane();
                    pi.startVertex = new Vertex(xValue, itemObj.startVertex.y, itemObj.startVertex.z);
                    pi.diagonalVertex = new Vertex(xValue, itemObj.diagonalVertex.y, itemObj.diagonalVertex.z);
                    xToPlanarConfigurationMap.get(xValue).planarItems.add(pi);
                    LOG.debug("Added PI: SV: " + pi.startVertex + " DV: " + pi.diagonalVertex);
                }
            }

            // Sorting by start vertex orders the planes by y, then z.
            Collections.sort(xToPlanarConfigurationMap.get(xValue).planarItems);
            xToPlanarConfigurationMap.get(xValue).setVirtualPlanarSpace(planeType, packageBox);
        }

        // Both indexes count positions in the map's x order, so that only slices after the current
        // one are tested as blockers.
        int outerPCIndex = 0, innerPCIndex = 0;
        boolean breakTheLoop = false;

        for (PlanarConfiguration outerPC : xToPlanarConfigurationMap.values()) {


            // Rectangles are taken from the front of the list. Leftover pieces from a split are
            // appended to the same slice and are grown later from the same x.
            while (outerPC.virtualPlanarSpaces.size() > 0) {
                Plane vps = outerPC.virtualPlanarSpaces.get(0);
                innerPCIndex = 0;
                breakTheLoop = false;
                for (PlanarConfiguration innerPC : xToPlanarConfigurationMap.values()) {
                    if (breakTheLoop)
                        break;

                    if (innerPCIndex <= outerPCIndex) {
                        innerPCIndex++;
                        continue;
                    }

                    for (int j = 0; j < innerPC.planarItems.size(); j++) {
                        if (breakTheLoop)
                            break;
                        Plane tempItem = innerPC.planarItems.get(j);
                        // The first item rectangle on a later slice that overlaps the free
                        // rectangle in both y and z stops the growth at that slice; touching edges
                        // do not count. The cases below queue parts of the free rectangle around
                        // the item so that they can grow past it.
                        if (vps.startVertex.y < tempItem.diagonalVertex.y
                                && vps.startVertex.z < tempItem.diagonalVertex.z
                                && vps.diagonalVertex.y > tempItem.startVertex.y
                                && vps.diagonalVertex.z > tempItem.startVertex.z) {
                            if (tempItem.startVertex.y > vps.startVertex.y
                                    && tempItem.startVertex.y < vps.diagonalVertex.y
                                    && tempItem.startVertex.z > vps.startVertex.z
                                    && tempItem.startVertex.z < vps.diagonalVertex.z
                                    && tempItem.diagonalVertex.y > vps.startVertex.y
                                    && tempItem.diagonalVertex.y < vps.diagonalVertex.y
                                    && tempItem.diagonalVertex.z > vps.startVertex.z
                                    && tempItem.diagonalVertex.z < vps.diagonalVertex.z) {

                                // the item lies fully inside the vps
                                Plane virtualPlanarSpace = new Plane();
                                // Four strips around the item are queued: below it in y, below it
                                // in z, above it in z and above it in y, each spanning the free
                                // rectangle's full extent on the other axis. Example: a free 0..10
                                // by 0..10 with an item at y 3..5 and z 4..6 gives 0..3 by 0..10,
                                // 0..10 by 0..4, 0..10 by 6..10 and 5..10 by 0..10.
                                virtualPlanarSpace.startVertex = new Vertex(vps.startVertex.x, vps.startVertex.y,
                                        vps.startVertex.z);
                                virtualPlanarSpace.diagonalVertex = new Vertex(vps.startVertex.x,
                                        tempItem.startVertex.y, vps.diagonalVertex.z);
                                outerPC.checkAndAddVPS(virtualPlanarSpace);

                                virtualPlanarSpace = new Plane();
                                virtualPlanarSpace.startVertex = new Vertex(vps.startVertex.x, vps.startVertex.y,
                                        vps.startVertex.z);
                                virtualPlanarSpace.diagonalVertex = new Vertex(vps.startVertex.x,
                                        vps.diagonalVertex.y, tempItem.startVertex.z);
                                outerPC.checkAndAddVPS(virtualPlanarSpace);

                                virtualPlanarSpace = new Plane();
                                virtualPlanarSpace.startVertex = new Vertex(vps.startVertex.x, vps.startVertex.y,
                                        tempItem.diagonalVertex.z);
                                virtualPlanarSpace.diagonalVertex = new Vertex(vps.diagonalVertex.x,
                                        vps.diagonalVertex.y, vps.diagonalVertex.z);
                                outerPC.checkAndAddVPS(virtualPlanarSpace);

                                virtualPlanarSpace = new Plane();
                                virtualPlanarSpace.startVertex = new Vertex(vps.startVertex.x,
                                        tempItem.diagonalVertex.y, vps.startVertex.z);
                                virtualPlanarSpace.diagonalVertex = new Vertex(vps.diagonalVertex.x,
                                        vps.diagonalVertex.y, vps.diagonalVertex.z);
                                outerPC.checkAndAddVPS(virtualPlanarSpace);
                            }

                            else if (tempItem.startVertex.y > vps.startVertex.y
                                    || tempItem.startVertex.y < vps.diagonalVertex.y
                                    || tempItem.startVertex.z > vps.startVertex.z
                                    || tempItem.startVertex.z < vps.diagonalVertex.z
                                    || tempItem.diagonalVertex.y > vps.startVertex.y
                                    || tempItem.diagonalVertex.y < vps.diagonalVertex.y
                                    || tempItem.diagonalVertex.z > vps.startVertex.z
                                    || tempItem.diagonalVertex.z < vps.diagonalVertex.z) {

                                // Within this branch the cases are tried in order, and only the
                                // first one whose test holds queues pieces.
                                if (tempItem.startVertex.y > vps.startVertex.y
                                        && tempItem.startVertex.y < vps.diagonalVertex.y
                                        && tempItem.startVertex.z > vps.startVertex.z
                                        && tempItem.startVertex.z < vps.diagonalVertex.z) {

                                    // the item's start point lies inside the vps
                                    if (tempItem.diagonalVertex.y > vps.startVertex.y
                                            && tempItem.diagonalVertex.y < vps.diagonalVertex.y) {

                                        // The item's upper y edge is also inside, so the strip
                                        // above it in y is queued; otherwise, if its upper z edge
                                        // is inside, the strip above it in z is queued.
                                        Plane virtualPlanarSpace = new Plane();
                                        virtualPlanarSpace.startVertex = new Vertex(vps.startVertex.x,
                                                tempItem.diagonalVertex.y, vps.startVertex.z);
                                        virtualPlanarSpace.diagonalVertex = new Vertex(vps.diagonalVertex.x,
                                                vps.diagonalVertex.y, vps.diagonalVertex.z);
                                        outerPC.checkAndAddVPS(virtualPlanarSpace);
                                    } else if (tempItem.diagonalVertex.z > vps.startVertex.z
                                            && tempItem.diagonalVertex.z < vps.diagonalVertex.z) {

                                        Plane virtualPlanarSpace = new Plane();
                                        virtualPlanarSpace.startVertex = new Vertex(vps.startVertex.x,
                                                vps.startVertex.y, tempItem.diagonalVertex.z);
                                        virtualPlanarSpace.diagonalVertex = new Vertex(vps.diagonalVertex.x,
                                                vps.diagonalVertex.y, vps.diagonalVertex.z);
                                        outerPC.checkAndAddVPS(virtualPlanarSpace);
                                    }

                                    // In every start-corner case the strips below the item in y
                                    // and in z are queued as well.
                                    Plane virtualPlanarSpace = new Plane();
                                    virtualPlanarSpace.startVertex = new Vertex(vps.startVertex.x, vps.startVertex.y,
                                            vps.startVertex.z);
                                    virtualPlanarSpace.diagonalVertex = new Vertex(vps.startVertex.x,
                                            tempItem.startVertex.y, vps.diagonalVertex.z);
                                    outerPC.checkAndAddVPS(virtualPlanarSpace);

                                    virtualPlanarSpace = new Plane();
                                    virtualPlanarSpace.startVertex = new Vertex(vps.startVertex.x, vps.startVertex.y,
                                            vps.startVertex.z);
                                    virtualPlanarSpace.diagonalVertex = new Vertex(vps.startVertex.x,
                                            vps.diagonalVertex.y, tempItem.startVertex.z);
                                    outerPC.checkAndAddVPS(virtualPlanarSpace);
                                }

                                else if (tempItem.diagonalVertex.y > vps.startVertex.y
                                        && tempItem.diagonalVertex.y < vps.diagonalVertex.y
                                        && tempItem.diagonalVertex.z > vps.startVertex.z
                                        && tempItem.diagonalVertex.z < vps.diagonalVertex.z) {

                                    // the item's end point lies inside the vps
                                    if (tempItem.startVertex.z > vps.startVertex.z
                                            && tempItem.startVertex.z < vps.diagonalVertex.z) {

                                        // Mirror of the start-corner case: a strip below the item
                                        // in z, or failing that below it in y, and then the strips
                                        // above it in z and in y.
                                        Plane virtualPlanarSpace = new Plane();
                                        virtualPlanarSpace.startVertex = new Vertex(vps.startVertex.x,
                                                vps.startVertex.y, vps.startVertex.z);
                                        virtualPlanarSpace.diagonalVertex = new Vertex(vps.startVertex.x,
                                                vps.diagonalVertex.y, tempItem.startVertex.z);
                                        outerPC.checkAndAddVPS(virtualPlanarSpace);
                                    } else if (tempItem.startVertex.y > vps.startVertex.y
                                            && tempItem.startVertex.y < vps.diagonalVertex.y) {

                                        Plane virtualPlanarSpace = new Plane();
                                        virtualPlanarSpace.startVertex = new Vertex(vps.startVertex.x,
                                                vps.startVertex.y, vps.startVertex.z);
                                        virtualPlanarSpace.diagonalVertex = new Vertex(vps.startVertex.x,
                                                tempItem.startVertex.y, vps.diagonalVertex.z);
                                        outerPC.checkAndAddVPS(virtualPlanarSpace);
                                    }

                                    Plane virtualPlanarSpace = new Plane();
                                    virtualPlanarSpace.startVertex = new Vertex(vps.startVertex.x, vps.startVertex.y,
                                            tempItem.diagonalVertex.z);
                                    virtualPlanarSpace.diagonalVertex = new Vertex(vps.diagonalVertex.x,
                                            vps.diagonalVertex.y, vps.diagonalVertex.z);
                                    outerPC.checkAndAddVPS(virtualPlanarSpace);

                                    virtualPlanarSpace = new Plane();
                                    virtualPlanarSpace.startVertex = new Vertex(vps.startVertex.x,
                                            tempItem.diagonalVertex.y, vps.startVertex.z);
                                    virtualPlanarSpace.diagonalVertex = new Vertex(vps.diagonalVertex.x,
                                            vps.diagonalVertex.y, vps.diagonalVertex.z);
                                    outerPC.checkAndAddVPS(virtualPlanarSpace);
                                }

                                else if (tempItem.diagonalVertex.y > vps.startVertex.y
                                        && tempItem.diagonalVertex.y < vps.diagonalVertex.y
                                        && tempItem.startVertex.z > vps.startVertex.z
                                        && tempItem.startVertex.z < vps.diagonalVertex.z) {

                                    // The item's upper y edge and lower z edge are inside: two
                                    // pieces split at the item's upper y edge are queued, one up
                                    // to that edge and one from it onward, each over the full z
                                    // range.
                                    Plane virtualPlanarSpace = new Plane();
                                    virtualPlanarSpace.startVertex = new Vertex(vps.startVertex.x, vps.startVertex.y,
                                            vps.startVertex.z);
                                    virtualPlanarSpace.diagonalVertex = new Vertex(vps.diagonalVertex.x,
                                            tempItem.diagonalVertex.y, vps.diagonalVertex.z);
                                    outerPC.checkAndAddVPS(virtualPlanarSpace);

                                    virtualPlanarSpace = new Plane();
                                    virtualPlanarSpace.startVertex = new Vertex(vps.startVertex.x,
                                            tempItem.diagonalVertex.y, vps.startVertex.z);
                                    virtualPlanarSpace.diagonalVertex = new Vertex(vps.diagonalVertex.x,
                                            vps.diagonalVertex.y, vps.diagonalVertex.z);
                                    outerPC.checkAndAddVPS(virtualPlanarSpace);
                                }

                                else if (tempItem.startVertex.y > vps.startVertex.y
                                        && tempItem.startVertex.y < vps.diagonalVertex.y
                                        && tempItem.diagonalVertex.z > vps.startVertex.z
                                        && tempItem.diagonalVertex.z < vps.diagonalVertex.z) {

                                    // The item's lower y edge and upper z edge are inside: the
                                    // part below the item in y and the part above it in z are
                                    // queued.
                                    Plane virtualPlanarSpace = new Plane();
                                    virtualPlanarSpace.startVertex = new Vertex(vps.startVertex.x, vps.startVertex.y,
                                            vps.startVertex.z);
                                    virtualPlanarSpace.diagonalVertex = new Vertex(vps.diagonalVertex.x,
                                            tempItem.startVertex.y, vps.diagonalVertex.z);
                                    outerPC.checkAndAddVPS(virtualPlanarSpace);

                                    virtualPlanarSpace = new Plane();
                                    virtualPlanarSpace.startVertex = new Vertex(vps.startVertex.x,
                                            vps.startVertex.y, tempItem.diagonalVertex.z);
                                    virtualPlanarSpace.diagonalVertex = new Vertex(vps.diagonalVertex.x,
                                            vps.diagonalVertex.y, vps.diagonalVertex.z);
                                    outerPC.checkAndAddVPS(virtualPlanarSpace);
                                }

                                // the vps start point lies inside the item
                                else if (vps.startVertex.y >= tempItem.startVertex.y
                                        && vps.startVertex.y < tempItem.diagonalVertex.y
                                        && vps.startVertex.z >= tempItem.startVertex.z
                                        && vps.startVertex.z < tempItem.diagonalVertex.z) {

                                    // The free rectangle starts inside the item. If its upper y
                                    // edge also lies within the item's y range, the part above the
                                    // item in z is queued; otherwise, if its upper z edge lies
                                    // within the item's z range, the part above the item in y is
                                    // queued.
                                    if (vps.diagonalVertex.y > tempItem.startVertex.y
                                            && vps.diagonalVertex.y <= tempItem.diagonalVertex.y) {

                                        Plane virtualPlanarSpace = new Plane();
                                        virtualPlanarSpace.startVertex = new Vertex(vps.startVertex.x,
                                                vps.startVertex.y, tempItem.diagonalVertex.z);
                                        virtualPlanarSpace.diagonalVertex = new Vertex(vps.diagonalVertex.x,
                                                vps.diagonalVertex.y, vps.diagonalVertex.z);
                                        outerPC.checkAndAddVPS(virtualPlanarSpace);
                                    } else if (vps.diagonalVertex.z > tempItem.startVertex.z
                                            && vps.diagonalVertex.z <= tempItem.diagonalVertex.z) {

                                        Plane virtualPlanarSpace = new Plane();
                                        virtualPlanarSpace.startVertex = new Vertex(vps.startVertex.x,
                                                tempItem.diagonalVertex.y, vps.startVertex.z);
                                        virtualPlanarSpace.diagonalVertex = new Vertex(vps.diagonalVertex.x,
                                                vps.diagonalVertex.y, vps.diagonalVertex.z);
                                        outerPC.checkAndAddVPS(virtualPlanarSpace);
                                    }
                                }

                                // the vps end point lies inside the item
                                else if (vps.diagonalVertex.y > tempItem.startVertex.y
                                        && vps.diagonalVertex.y <= tempItem.diagonalVertex.y
                                        && vps.diagonalVertex.z > tempItem.startVertex.z
                                        && vps.diagonalVertex.z <= tempItem.diagonalVertex.z) {

                                    // Mirror for a free rectangle that ends inside the item: the
                                    // part below the item in y, or failing that the part below it
                                    // in z.
                                    if (vps.startVertex.z >= tempItem.startVertex.z
                                            && vps.startVertex.z < tempItem.diagonalVertex.z) {

                                        Plane virtualPlanarSpace = new Plane();
                                        virtualPlanarSpace.startVertex = new Vertex(vps.startVertex.x,
                                                vps.startVertex.y, vps.startVertex.z);
                                        virtualPlanarSpace.diagonalVertex = new Vertex(vps.diagonalVertex.x,
                                                tempItem.startVertex.y, vps.diagonalVertex.z);
                                        outerPC.checkAndAddVPS(virtualPlanarSpace);
                                    } else if (vps.startVertex.y >= tempItem.startVertex.y
                                            && vps.startVertex.y < tempItem.diagonalVertex.y) {

                                        Plane virtualPlanarSpace = new Plane();
                                        virtualPlanarSpace.startVertex = new Vertex(vps.startVertex.x,
                                                vps.startVertex.y, vps.startVertex.z);
                                        virtualPlanarSpace.diagonalVertex = new Vertex(vps.diagonalVertex.x,
                                                vps.diagonalVertex.y, tempItem.startVertex.z);
                                        outerPC.checkAndAddVPS(virtualPlanarSpace);
                                    }
                                }

                                // the item crosses the vps along z
                                else if (vps.startVertex.y < tempItem.startVertex.y
                                        && vps.diagonalVertex.y > tempItem.diagonalVertex.y
                                        && vps.startVertex.z > tempItem.startVertex.z
                                        && vps.diagonalVertex.z < tempItem.diagonalVertex.z) {

                                    Plane virtualPlanarSpace = new Plane();
                                    virtualPlanarSpace.startVertex = new Vertex(vps.startVertex.x, vps.startVertex.y,
                                            vps.startVertex.z);
                                    virtualPlanarSpace.diagonalVertex = new Vertex(vps.diagonalVertex.x,
                                            tempItem.startVertex.y, vps.diagonalVertex.z);
                                    outerPC.checkAndAddVPS(virtualPlanarSpace);

                                    virtualPlanarSpace = new Plane();
                                    virtualPlanarSpace.startVertex = new Vertex(vps.startVertex.x,
                                            tempItem.diagonalVertex.y, vps.startVertex.z);
                                    virtualPlanarSpace.diagonalVertex = new Vertex(vps.diagonalVertex.x,
                                            vps.diagonalVertex.y, vps.diagonalVertex.z);
                                    outerPC.checkAndAddVPS(virtualPlanarSpace);
                                }

                                // the item crosses the vps along y
                                else if (vps.startVertex.y > tempItem.startVertex.y
                                        && vps.diagonalVertex.y < tempItem.diagonalVertex.y
                                        && vps.startVertex.z < tempItem.startVertex.z
                                        && vps.diagonalVertex.z > tempItem.diagonalVertex.z) {

                                    Plane virtualPlanarSpace = new Plane();
                                    virtualPlanarSpace.startVertex = new Vertex(vps.startVertex.x, vps.startVertex.y,
                                            vps.startVertex.z);
                                    virtualPlanarSpace.diagonalVertex = new Vertex(vps.diagonalVertex.x,
                                            vps.diagonalVertex.y, tempItem.startVertex.z);
                                    outerPC.checkAndAddVPS(virtualPlanarSpace);

                                    virtualPlanarSpace = new Plane();
                                    virtualPlanarSpace.startVertex = new Vertex(vps.startVertex.x, vps.startVertex.y,
                                            tempItem.diagonalVertex.z);
                                    virtualPlanarSpace.diagonalVertex = new Vertex(vps.diagonalVertex.x,
                                            vps.diagonalVertex.y, vps.diagonalVertex.z);
                                    outerPC.checkAndAddVPS(virtualPlanarSpace);
                                }
                            }

                            // The free rectangle becomes a space from its own x to the blocking
                            // slice's x over its full y and z range, whether or not pieces were
                            // queued.
                            VirtualSpace virtualSpace = new VirtualSpace(
                                    new Vertex(vps.startVertex.x, vps.startVertex.y, vps.startVertex.z),
                                    new Vertex(tempItem.diagonalVertex.x, vps.diagonalVertex.y, vps.diagonalVertex.z));
                            returnList.add(virtualSpace);
                            // Removing the rectangle and setting the flag ends the search of later
                            // slices; the while then takes the next queued rectangle.
                            outerPC.virtualPlanarSpaces.remove(vps);
                            breakTheLoop = true;

                        }
                    }
                    innerPCIndex++;
                }
                // Nothing blocked the rectangle, so the space runs to the box length.
                if (!breakTheLoop) {
                    VirtualSpace virtualSpace = new VirtualSpace(
                            new Vertex(vps.startVertex.x, vps.startVertex.y, vps.startVertex.z),
                            new Vertex(packageBox.getBoxLength(), vps.diagonalVertex.y, vps.diagonalVertex.z));
                    returnList.add(virtualSpace);
                    outerPC.virtualPlanarSpaces.remove(vps);
                }

            }
            outerPCIndex++;
        }

        // Spaces inside a larger one, and flat ones, are dropped.
        returnList = removeRedundantVS(returnList);

        // Sorted by start vertex, then by diagonal; fitInThisPackage tries them in this order.
        Collections.sort(returnList);

        for (VirtualSpace vs : returnList) {
            LOG.debug("-----------------Final VS: " + vs.toString());
        }
        return returnList;
    }

    /**
     * Removes the redundant virtual space.
     * 
     * @param virtualSpaces
     *            The virtual space.
     * @return the list of virtual spaces after removal of redundant spaces.
     */
    private static List<VirtualSpace> removeRedundantVS(List<VirtualSpace> virtualSpaces) {

        // Keeps each space unless a different space contains it on all three axes or it has zero
        // extent on some axis, and keeps equal duplicates once. Example: 4, 0, 0 to 10, 6, 1 is
        // dropped when 0, 0, 0 to 10, 6, 5 is present, and 2, 0, 0 to 2, 6, 5 is dropped as flat.
        List<VirtualSpace> finalVS = new ArrayList<>();
        boolean shouldAdd = true;
        for (VirtualSpace vs : virtualSpaces) {

            for (VirtualSpace virtualSpace : virtualSpaces) {

                if (vs.startVertex.y >= virtualSpace.startVertex.y
                        && vs.startVertex.z >= virtualSpace.startVertex.z
                        && vs.startVertex.x >= virtualSpace.startVertex.x) {
                    if (vs.diagonalVertex.y <= virtualSpace.diagonalVertex.y
                            && vs.diagonalVertex.z <= virtualSpace.diagonalVertex.z
                            && vs.diagonalVertex.x <= virtualSpace.diagonalVertex.x) {
                        // Equal spaces do not remove each other, so one copy survives through the
                        // contains check below.
                        if (!vs.equals(virtualSpace)) {
                            if (finalVS.contains(vs)) {
                                LOG.debug("vs removeRedundantVS: " + vs.toString() + "bcoz subset of vs: "
                                        + virtualSpace.toString());
                                finalVS.remove(vs);
                            }
                            shouldAdd = false;
                            break;
                        }
                    }
                }
            }
            // A space with the same start and diagonal coordinate on any axis has no volume and is
            // never kept.
            if (vs.startVertex.x == vs.diagonalVertex.x || vs.startVertex.y == vs.diagonalVertex.y
                    || vs.startVertex.z == vs.diagonalVertex.z) {
                shouldAdd = false;
            }
            if (shouldAdd && !finalVS.contains(vs)) {
                finalVS.add(vs);
            }
            shouldAdd = true;
        }
        return finalVS;
    }


    /**
     * Standardized box.
     */
    public static class StandardizedBox {
        /**
         * The constructor keeps length >= width >= height; the setters store any value without
         * reordering.
         */
        private int height, length, width;


        public StandardizedBox(int length, int width, int height) {

            boolean sorted = false;
            // check if length is greater than width
            if (length > width) {
                if (length > width && length > height) {
                    this.length = length;
                    if (width > height) {
                        this.width = width;
                        this.height = height;
                        sorted = true;
                    } else {
                        this.height = width;
                        this.width = height;
                    }
                } else if (sorted && length < height) {
                    this.length = width;
                    this.width = height;
                    this.height = length;
                }
            } else {
                this.length = width;
                this.width = length;
                this.height = height;
            }
            // The branches above miss some orders, so the sides are set here from the arguments,
            // longest first: length >= width >= height.
            this.length = Math.max(length, Math.max(width, height));
            // Example: the arguments 3, 7, 5 give length 7, height 3 and width 15 - 7 - 3 = 5.
            this.height = Math.min(length, Math.min(width, height));
            this.width = length + width + height - this.length - this.height;
        }

        /**
         * Gets the height.
         *
         * @return the height
         */
        public int getHeight() {
            return height;
        }

        /**
         * Gets the length.
         *
         * @return the length
         */
        public int getLength() {
            return length;
        }

        /**
         * Gets the width.
         *
         * @return the width
         */
        public int getWidth() {
            return width;
        }

        /**
         * Sets the height.
         *
         * @param height
         *            the new height
         */
        public void setHeight(int height) {
            this.height = height;
        }

        /**
         * Sets the length.
         *
         * @param length
         *            the new length
         */
        public void setLength(int length) {
            this.length = length;
        }

        /**
         * Sets the width.
         *
         * @param width
         *            the new width
         */
        public void setWidth(int width) {
            this.width = width;
        }
    }

}
