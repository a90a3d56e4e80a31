/*
 * Checks VideoData's VAST parsing and its Parcel round trip. setUp edits the shipped inline so
 * every field the models hold is set, and serves it from a per-test folder. The wrapper test
 * points the shipped wrapper at that server, so parsing follows it to the edited inline;
 * assertSameContent then compares the parsed tree with the unparceled copy field by field.
 */
package com.belvovik.mobileads.models;

import static org.junit.Assert.*;

import android.os.Parcel;

import com.belvovik.mobileads.TestSupport;
import com.belvovik.stubs.AdServer;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.*;
import java.nio.file.Files;
import java.nio.file.Path;

@RunWith(RobolectricTestRunner.class)
public class VideoDataTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private AdServer server;
    private String inline;

    /** The shipped wrapper and inline with every field set, numbers all distinct, another extension before the reward. */
    @Before
    public void setUp() throws Exception {
        String rewarded = read("1005.xml");
        // Adds creative attributes 1, 2 and 3, a 25% skip offset in place of 00:00:05, a static
        // companion, and the reward extension of 1005.xml cut from its first Extension up to its
        // closing InLine, followed by Description, Advertiser and Survey.
        inline = read("vast/inline.xml").replace("<Creative>", "<Creative id=\"1\" sequence=\"2\" adID=\"3\">")
                .replace("00:00:05", "25%").replace("</Linear>", "</Linear><CompanionAds><Companion id=\"4\" width=\"5\" "
                + "height=\"6\"><StaticResource creativeType=\"image/png\">http://c/s.png</StaticResource><TrackingEvents><Tracking "
                + "event=\"creativeView\">http://c/view</Tracking></TrackingEvents><CompanionClickThrough>http://c/thru"
                + "</CompanionClickThrough><CompanionClickTracking>http://c/track</CompanionClickTracking></Companion></CompanionAds>")
                .replace("</Creatives>", "</Creatives><Extensions><Extension name=\"other\"><Foo>1</Foo></Extension>"
                + rewarded.substring(rewarded.indexOf("<Extension name"), rewarded.indexOf("</InLine>"))
                + "<Description>d</Description><Advertiser>a</Advertiser><Survey>s</Survey>");
        Path ads = folder.getRoot().toPath();
        // Stored as vast/inline.xml, the path the wrapper 1004.xml is served to fetch.
        Files.writeString(Files.createDirectory(ads.resolve("vast")).resolve("inline.xml"), inline);
        server = TestSupport.startServer(ads.toFile());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void wrapperAndItsInLineComeBackWholeFromAParcel() throws Exception {
        // {{SERVER}} in the wrapper becomes the stub's address; its own creative gets attributes
        // 7, 8 and 9 and an HTML companion, so wrapper fields are set too.
        VideoData data = VideoData.parse(read("1004.xml").replace("{{SERVER}}", server.url())
                .replace("<Creative>", "<Creative id=\"7\" sequence=\"8\" adID=\"9\">").replace("</Linear>",
                "</Linear><CompanionAds><Companion><HTMLResource>h</HTMLResource></Companion></CompanionAds>"));
        VASTInLine read = (VASTInLine) data.inLineAds[0].content;
        assertEquals("s", read.survey); // read after the extensions
        // The 5 comes from the reward extension copied out of 1005.xml.
        assertEquals(5, data.getReward().rewardPerView);
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(data, 0);
        // Rewinds so the read starts at the written parcelable.
        parcel.setDataPosition(0);
        assertSameContent("data", data, parcel.readParcelable(VideoData.class.getClassLoader()));
        parcel.recycle();
    }

    @Test
    public void durationsAndSkipOffsets() throws Exception {
        // Hours, minutes, seconds: 3600000 + 120000 + 3000 = 3723000 ms. A fourth field or a
        // dotted part counts milliseconds, so 1 s + 500 ms = 1500 and 10 s + 500 ms = 10500, while
        // a lone number throws.
        assertEquals(3723000, VideoData.parseDuration("01:02:03"));
        assertEquals(1500, VideoData.parseDuration("00:00:01:500"));
        assertEquals(10500, VideoData.parseDuration("00:00:10.500"));
        assertThrows(IllegalStateException.class, () -> VideoData.parseDuration("30"));
        assertEquals(2500, skipOffset(inline)); // 25% of 10 s
        assertEquals(-1, skipOffset(inline.replace(" skipoffset=\"25%\"", "")));
    }

    private static String read(String file) throws Exception {
        return Files.readString(Path.of("stubs/ads", file));
    }

    private static int skipOffset(String vast) throws Exception {
        return ((VASTInLine) VideoData.parse(vast).inLineAds[0].content).creatives[0].linear.skipOffset;
    }

    /** Every field, down through arrays and nested models, holds the same value. */
    private static void assertSameContent(String path, Object expected, Object actual) throws Exception {
        // Leaves compare by equals, arrays by length and then element by element, and other
        // objects by exact class and then every instance field up the superclass chain; static
        // fields are skipped, since both copies share them. The path names the mismatch, such as
        // data.inLineAds[0].content.survey.
        if (expected == null || expected instanceof String || expected instanceof Number || expected instanceof Boolean
                || expected instanceof Enum) {
            assertEquals(path, expected, actual);
        } else if (expected.getClass().isArray()) {
            assertEquals(path, Array.getLength(expected), Array.getLength(actual));
            for (int i = 0; i < Array.getLength(expected); i++) {
                assertSameContent(path + "[" + i + "]", Array.get(expected, i), Array.get(actual, i));
            }
        } else {
            assertEquals(path, expected.getClass(), actual.getClass());
            for (Class<?> c = expected.getClass(); c != Object.class; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    if (Modifier.isStatic(f.getModifiers())) continue;
                    // Fields are mostly private, so access is opened before reading.
                    f.setAccessible(true);
                    assertSameContent(path + "." + f.getName(), f.get(expected), f.get(actual));
                }
            }
        }
    }
}
