/*
 * Starts the program by passing the command-line arguments straight to ViaSimulator's main.
 */
package com.cyteto.via;

import com.cyteto.via.sim.ViaSimulator;

public class Via {

    public static void main( String[] args ) throws Exception {
        ViaSimulator.main( args );
    }

}
