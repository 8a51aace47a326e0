/*
 * Jackson binding for a UTXO's confirmation state; block fields keep snake_case JSON names and
 * stay null when absent.
 */
package com.prisaza.bitpocket.discover;

import com.fasterxml.jackson.annotation.JsonProperty;

class MempoolBalanceUtxoStatus {
    @JsonProperty("confirmed")
    Boolean confirmed;

    @JsonProperty("block_hash")
    String block_hash;

    @JsonProperty("block_height")
    Integer block_height;

    @JsonProperty("block_time")
    Long block_time;
}
