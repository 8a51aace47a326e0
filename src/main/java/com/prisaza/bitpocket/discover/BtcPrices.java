/*
 * Jackson binding for bitcoin prices, one nullable long per currency key plus time; lastUpdateOn
 * is never read or written by Jackson.
 */
package com.prisaza.bitpocket.discover;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

class BtcPrices {
    @JsonIgnore
    Long lastUpdateOn;

    @JsonProperty("AUD")
    Long AUD;

    @JsonProperty("CAD")
    Long CAD;

    @JsonProperty("CHF")
    Long CHF;

    @JsonProperty("EUR")
    Long EUR;

    @JsonProperty("GBP")
    Long GBP;

    @JsonProperty("JPY")
    Long JPY;

    @JsonProperty("USD")
    Long USD;

    @JsonProperty("time")
    Long time;
}
