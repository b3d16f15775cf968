// Stand-in for the bralavo ad SDK's ad server response. No ad server is here, so none is ever made.
package com.bralavo.ad.model;

public class AdResponse {
}
