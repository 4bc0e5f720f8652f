package com.selladex.dlc_manager.core;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;

import static com.selladex.dlc_manager.core.JsonCaseUtil.getBooleanIgnoreCase;
import static com.selladex.dlc_manager.core.JsonCaseUtil.getIgnoreCase;
import static com.selladex.dlc_manager.core.JsonCaseUtil.getStringIgnoreCase;
import static com.selladex.dlc_manager.core.JsonCaseUtil.hasIgnoreCase;
import static com.selladex.dlc_manager.core.JsonCaseUtil.normalizeLangKey;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class JsonCaseUtilTest {
    @Test
    void langKeysAreNormalisedAndOtherTokensGiveNull() {
        assertEquals("en_us", normalizeLangKey(" en_US "));
        assertEquals("zh_cn", normalizeLangKey("zh-CN"));
        for (String raw : new String[] {null, " ", "all", "hidden", "en_us_x"}) {
            assertNull(normalizeLangKey(raw));
        }
    }

    @Test
    void lookupsIgnoreCaseAndAgreeOnJsonNull() {
        JsonObject obj = JsonParser.parseString(
                "{\"Key\": 1, \"key\": 2, \"VALUE\": null, \"flag\": \"TRUE\", \"o\": {}}").getAsJsonObject();
        assertEquals("2", getStringIgnoreCase(obj, "key"));
        assertEquals("1", getStringIgnoreCase(obj, "KEY"));
        assertTrue(hasIgnoreCase(obj, "value"));
        assertTrue(getIgnoreCase(obj, "value").isJsonNull());
        assertNull(getStringIgnoreCase(obj, "value"));
        assertNull(getStringIgnoreCase(obj, "o"));
        assertNull(getStringIgnoreCase(obj, "missing"));
        assertTrue(getBooleanIgnoreCase(obj, "flag", false));
    }
}
