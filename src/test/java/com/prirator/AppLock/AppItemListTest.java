/*
 * Checks AppItemList's parallel package and PIN lists: adding a package twice replaces its PIN in
 * place, and removing a package keeps every other package paired with its own PIN.
 */
package com.prirator.AppLock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;

/** The locked-apps list keeps one PIN per package. */
public class AppItemListTest {
    @Test
    public void addItemReplacesThePinOfAPackageAlreadyThereAndRemoveKeepsTheListsAligned() {
        AppItemList list = AppItemList.getInstance();
        // The singleton keeps state from other tests, so it is emptied first.
        list.setData(new ArrayList<String>(), new ArrayList<String>());
        list.addItem("com.example.mail", "1111");
        list.addItem("com.example.maps", "2222");
        // Mail stays first; only its PIN becomes 3333.
        list.addItem("com.example.mail", "3333");
        assertEquals(Arrays.asList("com.example.mail", "com.example.maps"), list.getNameList());
        assertEquals(Arrays.asList("3333", "2222"), list.getPassList());

        list.removeItem("com.example.mail");
        // Removing an absent package leaves Maps and its PIN as they were.
        list.removeItem("com.example.notes");
        assertFalse(list.isAppProtected("com.example.mail"));
        assertEquals("2222", list.getPass("com.example.maps"));
        // An unknown package gets "" as its PIN.
        assertEquals("", list.getPass("com.example.mail"));
    }
}
