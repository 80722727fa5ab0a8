package io.github.k7767c.adzen.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.List;
import java.util.Map;
import org.junit.Test;

public class Json5Test {
    @Test
    public void parsesCommentsHexAndTrailingCommas() {
        Object value = Json5.parse("// subscription\n{id: 0x1F, name: '跳过', /* list */ keys: [1.5, -0x10,],}");
        Map<?, ?> map = (Map<?, ?>) value;
        assertEquals(BigInteger.valueOf(31), map.get("id"));
        assertEquals("跳过", map.get("name"));
        assertEquals(List.of(new BigDecimal("1.5"), BigInteger.valueOf(-16)), map.get("keys"));
    }

    @Test
    public void refusesMalformedText() {
        assertThrows(IllegalArgumentException.class, () -> Json5.parse("{a: 1, a: 2}"));
        assertThrows(IllegalArgumentException.class, () -> Json5.parse("{a: 01}"));
        assertThrows(IllegalArgumentException.class, () -> Json5.parse("[1] 2"));
        assertThrows(IllegalArgumentException.class, () -> Json5.parse("/* open"));
    }
}
