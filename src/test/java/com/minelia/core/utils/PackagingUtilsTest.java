package com.minelia.core.utils;

import com.minelia.core.utils.PackagingUtils.Cuboid;
import com.minelia.core.utils.PackagingUtils.PackageBox;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class PackagingUtilsTest {

    private static List<Cuboid> items(int count, int l, int w, int h) {
        List<Cuboid> items = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            items.add(new Cuboid(l, w, h));
        }
        return items;
    }

    @Test
    void fitsWhatTheBoxHolds() {
        List<Cuboid> turned = items(1, 10, 4, 10);
        turned.addAll(items(1, 10, 10, 6));
        assertTrue(PackagingUtils.fitInThisPackageType(new PackageBox("B", 10, 10, 10), turned));
        assertFalse(PackagingUtils.fitInThisPackageType(new PackageBox("B", 10, 10, 10), items(3, 10, 10, 4)));
        assertFalse(PackagingUtils.fitInThisPackageType(new PackageBox("B", 10, 10, 10), items(1, 11, 1, 1)));
        // Items that fitted one box are packed afresh for the next.
        List<Cuboid> two = items(2, 6, 6, 6);
        assertTrue(PackagingUtils.fitInThisPackageType(new PackageBox("B", 12, 6, 6), two));
        assertFalse(PackagingUtils.fitInThisPackageType(new PackageBox("B", 6, 6, 6), two));
    }

    @Test
    void coarsensMoreThanFiveItemsByTheSmallestSide() {
        PackageBox box = new PackageBox("B", 12, 13, 14);
        List<Cuboid> items = items(6, 3, 4, 3);
        assertTrue(PackagingUtils.fitInThisPackageType(box, items));
        // The coarsened sizes are the packer's own: the caller's box and items keep theirs (this
        // test used to pin the box at 4x4x4 and the items at 2x2x2).
        assertEquals(List.of(12, 13, 14), List.of(box.getBoxLength(), box.getBoxWidth(), box.getBoxHeight()));
        assertEquals(List.of(3, 4, 3), List.of(items.get(0).len, items.get(0).wid, items.get(0).hei));
        // Six 5-cubes fit no 8x8x13 box; it passed when the items came to it coarsened a second time.
        assertNull(PackagingUtils.getBestFitPackage(items(6, 5, 5, 5),
                List.of(new PackageBox("A", 10, 10, 10), new PackageBox("B", 8, 8, 13))));
    }

    @Test
    void sortsManyItemsOfEqualVolume() {
        List<Cuboid> cubes = new ArrayList<>();
        for (char side : "121212112211221122211121111222211211212".toCharArray()) {
            cubes.add(new Cuboid(side - '0', side - '0', side - '0'));
        }
        assertFalse(PackagingUtils.fitInThisPackageType(new PackageBox("B", 2, 2, 2), cubes));
    }

    // Packs the items, given three sides at a time, and returns the free spaces the packer found
    // for the item at the given place in the sorted list, around the items placed before it.
    private static String freeSpacesSeenBy(int index, PackageBox box, int... sides) {
        List<Cuboid> items = new ArrayList<>();
        for (int i = 0; i < sides.length; i += 3) {
            items.add(new Cuboid(sides[i], sides[i + 1], sides[i + 2]));
        }
        assertTrue(PackagingUtils.fitInThisPackageType(box, items));
        return items.get(index).virtualSpaces.toString();
    }

    @Test
    void findsAllTheFreeSpaceAroundPlacedItems() {
        // At x=3 the 4x4x1 item covers the far-y and low-z edges of the free face y 1-3, z 0-5;
        // the room above it stays whole.
        assertTrue(freeSpacesSeenBy(2, new PackageBox("B", 7, 3, 5), 4, 4, 1, 4, 5, 1, 3, 2, 2, 2, 2, 4)
                .contains("SV: vertex - 0, 1, 4DV: vertex - 7, 3, 5"));
        // At x=2 the line y=1 meets items at z 2-4 and 5-7, so it has two gaps below the last one.
        assertTrue(freeSpacesSeenBy(4, new PackageBox("B", 6, 8, 7), 1, 4, 1, 2, 5, 2, 3, 1, 2, 2, 4, 3, 5, 1, 5)
                .contains("SV: vertex - 2, 1, 0DV: vertex - 6, 8, 2"));
        // At x=1 the free gap z 0-7 on the line y=0 encloses the 2x2x2 item at z 3-5 on y=2.
        assertTrue(freeSpacesSeenBy(3, new PackageBox("B", 2, 7, 7), 1, 2, 4, 2, 2, 2, 1, 5, 3, 4, 1, 2)
                .contains("SV: vertex - 1, 0, 5DV: vertex - 2, 7, 7"));
        // At x=4 the 5x3x3 item ends inside the free face y 0-8, z 4-6 and starts below it in z.
        assertTrue(freeSpacesSeenBy(3, new PackageBox("B", 7, 8, 6), 4, 4, 4, 1, 4, 3, 4, 5, 4, 5, 3, 3, 1, 4, 1)
                .contains("SV: vertex - 0, 0, 4DV: vertex - 7, 4, 6"));
    }

    @Test
    void bestFitIsTheFirstBoxInListOrderThatTakesAll() {
        PackageBox roomy = new PackageBox("roomy", 13, 7, 7);
        List<PackageBox> boxes = List.of(new PackageBox("cube", 10, 10, 10), new PackageBox("tight", 12, 6, 6),
                roomy, new PackageBox("huge", 20, 20, 20));
        assertSame(roomy, PackagingUtils.getBestFitPackage(items(2, 6, 6, 6), boxes));
        assertNull(PackagingUtils.getBestFitPackage(items(2, 6, 6, 6), List.of(new PackageBox("cube", 10, 10, 10))));
    }
}
