/*
 * Calls DfmCommand's static parsers directly on lists of output lines laid out as the dfm command
 * prints them. The tests check that lines before the header are skipped, that filers match by
 * short name whatever the case, how vFilers are keyed, and that group names keep their spaces.
 */
package com.soltevo.rre.bautils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * DfmCommand's parsers on outputs in the layouts of the dfm command.
 */
class DfmCommandTest {

	@Test
	void filersAreMatchedByTheirShortNameAfterTheHeader() {
		// fas2040rre3.example.com must match FAS2040RRE3 once the domain is dropped and case
		// ignored, and the result is looked up under the key as given.
		Map<String, String> filers = new CaselessHashMap<String>();
		filers.put("FAS2040RRE3", "");
		filers.put("filer1", "");

		// The first filer1 line comes before the header and is skipped, so filer1 gets 2301.
		// filer9 was not asked for and is left out, which leaves two entries.
		Map<String, String> ids = DfmCommand.parseDfmFilers(filers, Arrays.asList(
				"2299    filer1                 sim        1.0       Up",
				"ID      Name                 Model      Version   Status",
				"--------------------------------------------------------",
				"2249    fas2040rre3.example.com  sim      1.0     Up",
				"2301    filer1                 sim        1.0       Up",
				"2302    filer9                 sim        1.0       Up"));

		assertEquals(2, ids.size());
		assertEquals("2249", ids.get("FAS2040RRE3"));
		assertEquals("2301", ids.get("filer1"));
	}

	@Test
	void vFilersAreKeyedByTheirHostsShortName() {
		// vf9 was not asked for and is dropped. The key is the host's short name as printed, a
		// colon, then the vFiler name.
		Map<String, String> ids = DfmCommand.parseDfmVfilers(Arrays.asList("vf1", "vf2"), Arrays.asList(
				"ID      Name                 Hosting Controller   Status",
				"--------------------------------------------------------",
				"3001    vf1                  FAS2040RRE3.example.com   running",
				"3009    vf9                  FAS2040RRE3.example.com   running"));

		assertEquals(Map.of("FAS2040RRE3:vf1", "3001"), ids);
	}

	@Test
	void groupNamesKeepTheirSpacesAndMembersTheirIds() {
		// "mc 1/site A" contains spaces. The group's own name is the part after the slash, and the
		// Groups: and Total: lines give no group.
		Map<String, DfmGroup> groups = DfmCommand.parseDfmGroups(Arrays.asList(
				"Groups:",
				"ID      Group Name                               Members  Parent",
				"--------------------------------------------------------",
				"101     mc 1                                           0  -",
				"102     mc 1/site A                                    1  101",
				"Total: 2"));

		assertEquals(2, groups.size());
		assertEquals("site A", groups.get("mc 1/site A").getName());

		// The line before the header and the trailing none give no member, so only 2301 is
		// returned.
		assertEquals(Arrays.asList("2301"), DfmCommand.parseDfmGroupMembers(Arrays.asList(
				"2299    before-the-header",
				"ID      Name                 Type",
				"--------------------------------------------------------",
				"2301    filer1                 Controller",
				"none")));
	}
}
