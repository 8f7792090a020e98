package croak.makplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A plain test: its CommonConfig is loaded apart from the one that the Robolectric tests change. */
public class CommonConfigTest {

    @Test
    public void fixTurnsTheSettingsRoundOnce() {
        CommonConfig.fix();
        String base = CommonConfig.url_base, call3 = CommonConfig.call3, ua = CommonConfig.ua;
        CommonConfig.fix();
        assertEquals(base, CommonConfig.url_base);
        assertEquals(call3, CommonConfig.call3);
        assertEquals(ua, CommonConfig.ua);
        assertTrue(CommonConfig.url_base.startsWith(CommonConfig.url_header));
    }
}
