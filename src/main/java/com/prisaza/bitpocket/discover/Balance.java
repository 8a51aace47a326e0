/*
 * Jackson binding for a balance reply; confirmed, unconfirmed and total stay null when absent.
 */
package com.prisaza.bitpocket.discover;

import com.fasterxml.jackson.annotation.JsonProperty;

class Balance {
    @JsonProperty("confirmed")
    Long confirmed;

    @JsonProperty("total")
    Long total;

    @JsonProperty("unconfirmed")
    Long unconfirmed;
}
