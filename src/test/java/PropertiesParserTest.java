/*
 * Checks PropertiesParser.parse on byte replies: lines end only at CR LF, so a bare LF stays
 * inside a value, and a repeated key keeps its last value.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class PropertiesParserTest {
	@Test
	public void parsesCrLfReplyKeepingLastValueSkippingBlankLinesAndTextBeforeAnyEquals() {
		Properties p = PropertiesParser.parse("loose\r\nstatus=OK\r\nrank=4\r\nrank=7\r\n\r\nname=a\nb\r\n".getBytes(), "UTF-8");
		// Text on a line that has no '=' is stored under the empty key.
		assertEquals("loose", p.get(""));
		assertEquals("OK", p.get("status"));
		assertEquals("7", p.get("rank"));
		assertEquals("a\nb", p.get("name"));
		assertEquals(4, p.getKeys().length);
	}

	@Test
	public void dropsLastValueWithoutCrLfAndAnswersEmptyForNoReply() {
		assertNull(PropertiesParser.parse("status=OK".getBytes(), "UTF-8").get("status"));
		assertEquals(0, PropertiesParser.parse(null, "UTF-8").getKeys().length);
	}
}
