package com.daldedor.radioapp.station;

import com.daldedor.radioapp.Station;

/**
 * One row of the stations list: a station and the index of one of its transmitters.
 */
public class StationAndTransmitter {
	public Station objStation;
	public int intTransmitterIndex;

	public StationAndTransmitter(Station objStation, int intTransmitterIndex) {
		this.objStation = objStation;
		this.intTransmitterIndex = intTransmitterIndex;
	}
}
