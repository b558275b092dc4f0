/*
 * Unit tests, run under Robolectric so that android.util.Base64 and org.json have working
 * implementations on the JVM, for how the plug-in turns server replies into results and how it
 * encrypts. They pin down that ResponseParser reads a different layout for each type number, that
 * unparsable text becomes an error result, and that DesCipher output decrypts with plain DES.
 */
package com.lantevik.plugin.demo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParsingRulesTest {

	@Test
	public void responseParserReadsEachTypeItsWay() throws Exception {
		ResponseParser parser = ResponseParser.getInstance();
		// Type 1 reads the code under result and answers the order object, re-serialized as a JSON
		// string, as its data.
		ApiResult order = parser.parseResponse("{\"result\":{\"code\":0},\"order\":{\"order_id\":\"o1\"}}", 1);
		assertEquals(0, order.getCode());
		assertEquals("o1", new JSONObject((String) order.getData()).getString("order_id"));

		// Type 2 reads the top-level rc and msg instead of a result object.
		ApiResult profile = parser.parseResponse("{\"rc\":13,\"msg\":\"bad token\",\"data\":{}}", 2);
		assertEquals(13, profile.getCode());
		assertEquals("bad token", profile.getMessage());

		// Type 3 also reads result, and with no commodity in the reply the data is an empty string
		// rather than null.
		ApiResult commodity = parser.parseResponse("{\"result\":{\"code\":404,\"msg\":\"none\"}}", 3);
		assertEquals(404, commodity.getCode());
		assertEquals("none", commodity.getMessage());
		assertEquals("", commodity.getData());
	}

	@Test
	public void responseParserReportsBadJson() {
		// Text that is not JSON gives code -1 and the fixed system-error message instead of
		// throwing.
		ApiResult bad = ResponseParser.getInstance().parseResponse("<html>", 1);
		assertEquals(-1, bad.getCode());
		assertEquals("系统异常", bad.getMessage());
	}

	@Test
	public void gameAccountResponseReadsFirstAccount() {
		GameAccountResponse response = new GameAccountResponse().parseResponse("{\"rc\":0,\"data\":{\"game_account\":"
				+ "[{\"game_id\":7,\"game_info\":{\"game_name\":\"g\"},\"accounts\":[{\"account_id\":42,\"account_name\":\"a\"}]}]}}");
		assertEquals(0, response.getCode());
		GameEntry entry = (GameEntry) response.getData().getList().get(0);
		assertEquals(42, ((GameAccount) entry.getAccounts().get(0)).getAccountId());
	}

	@Test
	public void desCipherGivesBase64OfDesUnderThePackageKey() throws Exception {
		// The "DES" cipher here uses the provider's default mode and padding, and DESKeySpec keeps
		// only the first 8 bytes of the package name, here org.exam; matching plaintext shows that
		// encrypt does the same and Base64-encodes the result.
		String encrypted = new DesCipher("org.example.game").encrypt("token-1");
		Cipher cipher = Cipher.getInstance("DES");
		cipher.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance("DES")
				.generateSecret(new DESKeySpec("org.example.game".getBytes())));
		byte[] plain = cipher.doFinal(Base64.decode(encrypted, Base64.DEFAULT));
		assertArrayEquals("token-1".getBytes(StandardCharsets.UTF_8), plain);
	}
}
