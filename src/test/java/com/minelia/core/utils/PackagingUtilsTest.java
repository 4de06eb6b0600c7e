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
    }

    @Test
    void coarsensMoreThanFiveItemsByTheSmallestSide() {
        PackageBox box = new PackageBox("B", 12, 13, 14);
        List<Cuboid> items = items(6, 3, 4, 3);
        assertTrue(PackagingUtils.fitInThisPackageType(box, items));
        assertEquals(List.of(4, 4, 4), List.of(box.getBoxLength(), box.getBoxWidth(), box.getBoxHeight()));
        assertEquals(List.of(2, 2, 2), List.of(items.get(0).len, items.get(0).wid, items.get(0).hei));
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
