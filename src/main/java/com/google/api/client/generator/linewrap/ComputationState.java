package com.google.api.client.generator.linewrap;

/**
 * State of one {@link AbstractLineWrapper#compute(String)} run, handed to every cutting point
 * computation of that run.
 * 
 */
final class ComputationState {
}
