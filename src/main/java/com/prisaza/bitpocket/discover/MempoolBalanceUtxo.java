/*
 * Jackson binding for one unspent output: txid, output index, value and nested confirmation
 * status.
 */
package com.prisaza.bitpocket.discover;

import com.fasterxml.jackson.annotation.JsonProperty;

class MempoolBalanceUtxo {
    @JsonProperty("status")
    MempoolBalanceUtxoStatus status;

    @JsonProperty("txid")
    String txid;

    @JsonProperty("value")
    Long value;

    @JsonProperty("vout")
    Integer vout;
}
