/*
 * Checks the helpers one at a time: JsonParser with and without the exposed-only mode, its empty
 * and non-JSON checks and its map parsing; UrlHelper's query parsing; FileHelper's zip extraction,
 * copying and deletion in a temporary folder; the HTML tag handler; AudioManager playing a raw
 * sound; and NameFormatter. Each test builds its own input.
 */
package com.velmeren.Helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.media.RingtoneManager;
import android.text.Html;
import android.text.Spanned;
import android.text.style.UnderlineSpan;

import com.google.gson.annotations.Expose;
import com.velmeren.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The rules of the helpers that the sync, the payments and the database import rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class SharedHelpersTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    static class Attributes {
        @Expose
        String note = "gift";
        String localOnly = "draft";
    }

    @Test
    public void jsonParserKeepsLocalFieldsOutInExposedOnlyMode() {
        assertEquals("{\"note\":\"gift\"}", JsonParser.toJson(new Attributes(), true));
        assertTrue(JsonParser.toJson(new Attributes()).contains("localOnly"));

        // In exposed-only mode localOnly is ignored on reading, so it keeps its initial value
        // draft while note takes x.
        Attributes read = JsonParser.fromJson("{\"note\":\"x\",\"localOnly\":\"y\"}", Attributes.class, true);
        assertEquals("x", read.note);
        assertEquals("draft", read.localOnly);
    }

    @Test
    public void jsonParserTellsEmptyAndNonJsonText() {
        assertTrue(JsonParser.isEmptyJson(null));
        // Whitespace around an empty object counts as empty, as do an empty array and null.
        assertTrue(JsonParser.isEmptyJson(" { } "));
        assertTrue(JsonParser.isEmptyJson("[]"));
        assertFalse(JsonParser.isEmptyJson("{\"a\":1}"));

        assertTrue(JsonParser.isJson("[1,2]"));
        // A bare number is not JSON by this check, and neither is text that fails to parse.
        assertFalse(JsonParser.isJson("12"));
        assertFalse(JsonParser.isJson("{broken"));

        Map<String, Object> params = JsonParser.toMap("{\"orderId\":12,\"print\":true}");
        // Numbers in the map come back as Double, so 12 reads as 12.0; empty text gives null
        // rather than an empty map.
        assertEquals(12.0, params.get("orderId"));
        assertNull(JsonParser.toMap(""));
    }

    @Test
    public void urlParametersOfTheWebPaymentResult() {
        Map<String, String> params = UrlHelper.getParameters("https://pay.example/completed?success=true&message=Card%20declined");
        assertEquals("true", params.get("success"));
        // The value is percent-decoded: %20 becomes a space.
        assertEquals("Card declined", params.get("message"));
        // A URL with no query gives an empty map, not null.
        assertTrue(UrlHelper.getParameters("https://pay.example/completed").isEmpty());
    }

    @Test
    public void zipEntryIsExtractedAndAMissingOneFails() throws IOException {
        File zip = folder.newFile("import.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("company_v3.db"));
            out.write("rows".getBytes("UTF-8"));
            out.closeEntry();
        }
        File db = new File(folder.getRoot(), "out/company.db");
        db.getParentFile().mkdirs();
        FileHelper.extractZipEntry(zip, "company_v3.db", db);
        // The four UTF-8 bytes of rows make a 4-byte file.
        assertEquals(4, db.length());

        try {
            // Asking for an entry the zip lacks throws IOException.
            FileHelper.extractZipEntry(zip, "company_v4.db", db);
            fail("a missing entry must fail");
        } catch (IOException expected) {
        }

        File copy = new File(folder.getRoot(), "new/dir/company.db");
        // new/dir does not exist yet, so copyFileTo must create the parent folders.
        FileHelper.copyFileTo(db, copy);
        assertEquals(4, copy.length());
        // deleteSilent takes several files and passes over the null among them.
        FileHelper.deleteSilent(zip, null, copy);
        assertFalse(zip.exists());
        assertFalse(copy.exists());
    }

    @Test
    public void htmlTagHandlerUnderlinesInsAndBreaksTableRows() {
        Spanned text = Html.fromHtml("<table><tr><td>Size</td><td>L</td></tr></table><ins>new</ins>",
                Html.FROM_HTML_MODE_LEGACY, null, HtmlTextBuilder.getTagHandler());
        // Each table cell ends in a space and the row in a newline, giving Size L followed by a
        // space and a newline.
        assertTrue(text.toString().startsWith("Size L \n"));
        UnderlineSpan[] spans = text.getSpans(0, text.length(), UnderlineSpan.class);
        // The ins tag yields exactly one underline span, covering new.
        assertEquals(1, spans.length);
        assertEquals("new", text.subSequence(text.getSpanStart(spans[0]), text.getSpanEnd(spans[0])).toString());
    }

    @Test
    public void aRawSoundWhoseIdHasRingtoneTypeBitsPlaysItself() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AudioManager.setup(activity);
        // Every player reports 1000 ms of media, so preparing the sound succeeds; the create
        // listener keeps each player's shadow.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        assertTrue((R.raw.zxing_beep & RingtoneManager.TYPE_ALL) != 0); // bits getDefaultUri reads as a ringtone type

        AudioManager.play(R.raw.zxing_beep, 1f, 1000L);

        assertEquals(1, players.size());
        // Exactly one player is made, its source is the raw resource URI built from the package
        // name and the id, and it ends started.
        assertEquals(DataSource.toDataSource("android.resource://" + activity.getPackageName() + "/" + R.raw.zxing_beep),
                players.get(0).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
    }

    @Test
    public void namesLeaveOutBlankPartsAndShortenTheLastName() {
        // Parts are trimmed and a null part is left out.
        assertEquals("Anna Lee", NameFormatter.formatFullName(" Anna ", "Lee"));
        assertEquals("Lee", NameFormatter.formatFullName(null, "Lee"));
        // The last name shrinks to its capital initial and a period; a blank last name is dropped.
        assertEquals("Anna L.", NameFormatter.formatFirstNameWithLastInitial("Anna", "lee"));
        assertEquals("Anna", NameFormatter.formatFirstNameWithLastInitial("Anna", " "));
        // Initials are capitalised, and with no usable parts the result is empty.
        assertEquals("AL", NameFormatter.formatInitials("anna", "lee"));
        assertEquals("", NameFormatter.formatInitials(null, ""));
    }
}
