/*
 * Checks ValueInputFilter both as an EditText input filter and through validateValue: with the set
 * a-z0-9 and space, "abc Déf 12!" keeps "abc f 12", dropping the capital D, the é and the !, while
 * a null or empty set passes text through unchanged.
 */
package com.velmeren.Helpers.Input;

import static org.junit.Assert.assertEquals;

import android.text.InputFilter;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ValueInputFilterTest {
    @Test
    public void editTextKeepsOnlyTheAllowedCharacters() {
        EditText editText = new EditText(RuntimeEnvironment.getApplication());
        editText.setFilters(new InputFilter[]{new ValueInputFilter("a-z0-9 ")});
        editText.setText("abc Déf 12!");
        assertEquals("abc f 12", editText.getText().toString());
    }

    @Test
    public void noCharacterSetLetsEverythingThrough() {
        assertEquals("Déf!", new ValueInputFilter(null).validateValue("Déf!"));
        assertEquals("Déf!", new ValueInputFilter("").validateValue("Déf!"));
    }
}
