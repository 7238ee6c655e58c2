/*
 * Parses a sample MSP list and checks its fields and the list of their contact e-mails.
 */
package app.msp;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

public class MspResponseTest {

	@Test
	public void readsMspsAndCollectsTheirEmails() {
		// The second MSP has no phone or web URL, which shows that missing keys do not stop
		// parsing.
		MspResponse response = MspResponse.fromJson("{\"IdentityAlias\":\"A-17\",\"MSPSs\":["
				+ "{\"MSPID\":\"M1\",\"MSPVendorName\":\"Acme\",\"MSPEmailContactShoppers\":\"a@acme.example\",\"MSPPhoneContactShoppers\":\"555\",\"WebApplicationURL\":\"https://acme.example\"},"
				+ "{\"MSPID\":\"M2\",\"MSPVendorName\":\"Best\",\"MSPEmailContactShoppers\":\"b@best.example\"}]}");
		assertEquals("A-17", response.getIdentityAlias());
		List<Msp> msps = response.getMsps();
		assertEquals("M1", msps.get(0).getMspId());
		assertEquals("Acme", msps.get(0).getVendorName());
		assertEquals("555", msps.get(0).getPhoneContact());
		assertEquals("https://acme.example", msps.get(0).getWebApplicationUrl());
		// The e-mails come back in list order, one for each MSP.
		assertEquals(Arrays.asList("a@acme.example", "b@best.example"), Msp.collectEmails(msps));
	}
}
