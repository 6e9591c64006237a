package com.obdator.api.adhash.model;

import com.obdator.model.Determination;

import java.util.ArrayList;

/**
 * The determination service's reply: one determination per hash set looked up.
 */
public class Response extends ArrayList<Determination> {
}
