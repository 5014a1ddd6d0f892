/*
 * Pairs an uplink and a downlink measurement from one test run into a single result and supplies
 * orderings for lists of such results. Either link may be absent, so equals and the comparators
 * check each link for null before using it. Two results are equal if the IDs of either link match.
 * Every comparator other than ByDateTime breaks ties on its primary key by the inherited test
 * time. The orderings are enum constants, so a caller picks one by value and gets ascending or
 * reversed order from the same instance.
 */
package com.cydebex.speedflex.helpers;

import java.util.Collections;
import java.util.Comparator;
import java.util.Scanner;

public class CombinedTestResultDTO extends BaseResultDTO {

	private LinkResultDTO	uplinkDTO;
	private LinkResultDTO	downlinkDTO;

	public CombinedTestResultDTO() {
		super();
	}

	public LinkResultDTO getUplinkDTO() {
		return uplinkDTO;
	}

	public void setUplinkDTO(LinkResultDTO uplinkDTO) {
		this.uplinkDTO = uplinkDTO;
	}

	public LinkResultDTO getDownlinkDTO() {
		return downlinkDTO;
	}

	public void setDownlinkDTO(LinkResultDTO downlinkDTO) {
		this.downlinkDTO = downlinkDTO;
	}

	@Override
	public boolean equals(Object o) {
		CombinedTestResultDTO model = ((CombinedTestResultDTO) o);
		// True when both results carry an uplink with the same _ID, or both carry a downlink with
		// the same _ID; a result with neither link is never equal to any result.
		return (model != null && model.getUplinkDTO() != null && this.getUplinkDTO() != null && model.getUplinkDTO().get_ID() == this.getUplinkDTO().get_ID())
				|| (model != null && model.getDownlinkDTO() != null && this.getDownlinkDTO() != null && model.getDownlinkDTO().get_ID() == this.getDownlinkDTO().get_ID());
	}

	@Override
	public int hashCode() {
		// Both links of a run share its test time, so results that equals matches on either link
		// hash alike.
		return Long.valueOf(getTest_time()).hashCode();
	}

	/**
	 * Each constant sorts ascending on its own key; descending() reverses the whole order,
	 * tie-break included.
	 */
	public enum TestResultComparator implements Comparator<CombinedTestResultDTO> {

		ByDestination() {
			Long toNumeric(String ip) {
				Scanner sc = new Scanner(ip).useDelimiter("\\.");
				Long result = (sc.nextLong() << 24) + (sc.nextLong() << 16) + (sc.nextLong() << 8) + sc.nextLong();
				sc.close();
				return result;
			}

			@Override
			public int compare(CombinedTestResultDTO lhs, CombinedTestResultDTO rhs) {
				int comparision;
				LinkResultDTO lhsUpLinkDTO = lhs.getUplinkDTO(), rhsUpLinkDTO = rhs.getUplinkDTO(), lhsDownLinkDTO = lhs.getDownlinkDTO(), rhsDownLinkDTO = rhs
						.getDownlinkDTO();
				String lhsIP, rhsIP;

				// A result with only an uplink is keyed by its destination IP; one with both
				// links, or with no uplink, is keyed by its source IP.
				if (lhsUpLinkDTO != null) {
					if (lhsDownLinkDTO != null) {
						lhsIP = lhs.getSourceIP();
					} else {
						lhsIP = lhs.getDestinationIP();
					}
				} else {
					lhsIP = lhs.getSourceIP();
				}

				if (rhsUpLinkDTO != null) {
					if (rhsDownLinkDTO != null) {
						rhsIP = rhs.getSourceIP();
					} else {
						rhsIP = rhs.getDestinationIP();
					}
				} else {
					rhsIP = rhs.getSourceIP();
				}

				comparision = toNumeric(lhsIP).compareTo(toNumeric(rhsIP));
				// Results at the same address fall back to test time, smaller value first.
				if (comparision == 0) {
					comparision = Long.valueOf(lhs.getTest_time()).compareTo(Long.valueOf(rhs.getTest_time()));
				}

				return comparision;
			}

		},
		ByDownLink() {

			@Override
			public int compare(CombinedTestResultDTO lhs, CombinedTestResultDTO rhs) {
				int comparision = 0;
				// A result with no downlink sorts before any result that has one.
				if (lhs.downlinkDTO == null && rhs.downlinkDTO == null) {
					comparision = 0;
				} else if (lhs.downlinkDTO == null && rhs.downlinkDTO != null) {
					comparision = -1;
				} else if (lhs.downlinkDTO != null && rhs.downlinkDTO == null) {
					comparision = 1;
				} else {
					// Signal strengths are stored as strings and compared as floats, e.g. "-60"
					// sorts before "-45"; if either fails to parse, comparision stays 0 and test
					// time decides.
					try {
						Float lhsValue = Float.valueOf(lhs.downlinkDTO.getAvgSignalStrength());
						Float rhsValue = Float.valueOf(rhs.downlinkDTO.getAvgSignalStrength());

						comparision = lhsValue.compareTo(rhsValue);
					} catch (NumberFormatException e) {
					} catch (NullPointerException e) {

					}
				}

				if (comparision == 0) {
					comparision = Long.valueOf(lhs.getTest_time()).compareTo(Long.valueOf(rhs.getTest_time()));
				}
				return comparision;
			}
		},
		ByUpLink() {

			@Override
			public int compare(CombinedTestResultDTO lhs, CombinedTestResultDTO rhs) {
				int comparision = 0;
				// Same rules as ByDownLink, applied to the uplink.
				if (lhs.uplinkDTO == null && rhs.uplinkDTO == null) {
					comparision = 0;
				} else if (lhs.uplinkDTO == null && rhs.uplinkDTO != null) {
					comparision = -1;
				} else if (lhs.uplinkDTO != null && rhs.uplinkDTO == null) {
					comparision = 1;
				} else {
					try {
						Float lhsValue = Float.valueOf(lhs.uplinkDTO.getAvgSignalStrength());
						Float rhsValue = Float.valueOf(rhs.uplinkDTO.getAvgSignalStrength());

						comparision = lhsValue.compareTo(rhsValue);
					} catch (NumberFormatException e) {
					} catch (NullPointerException e) {

					}
				}

				if (comparision == 0) {
					comparision = Long.valueOf(lhs.getTest_time()).compareTo(Long.valueOf(rhs.getTest_time()));
				}
				return comparision;
			}
		},
		ByDateTime() {

			@Override
			public int compare(CombinedTestResultDTO lhs, CombinedTestResultDTO rhs) {
				return Long.valueOf(lhs.getTest_time()).compareTo(Long.valueOf(rhs.getTest_time()));
			}
		};

		/**
		 * Each constant supplies its own body for this.
		 */
		public abstract int compare(CombinedTestResultDTO lhs, CombinedTestResultDTO rhs);

		public Comparator<CombinedTestResultDTO> ascending() {
			return this;
		}

		public Comparator<CombinedTestResultDTO> descending() {
			// Reverses every key, so results that tie on the primary key also come out with the
			// largest test time first.
			return Collections.reverseOrder(this);
		}
	}
}
