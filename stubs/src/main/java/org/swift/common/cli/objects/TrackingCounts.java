// Stand-in for the command-line framework's TrackingCounts: good and bad results of a batch run.
package org.swift.common.cli.objects;

public class TrackingCounts {
	protected int good = 0;
	protected int bad = 0;

	public void addGood() {
		good++;
	}

	public void addBad() {
		bad++;
	}

	public boolean noBad() {
		return bad == 0;
	}

	public int getGood() {
		return good;
	}

	public int getBad() {
		return bad;
	}
}
