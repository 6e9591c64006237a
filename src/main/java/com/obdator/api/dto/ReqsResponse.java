package com.obdator.api.dto;

import java.util.ArrayList;

/**
 * The request service's reply: the sample requests for the hashes sent.
 */
public class ReqsResponse extends ArrayList<ReqItem> {
}
