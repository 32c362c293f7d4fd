/*
 * Starts a Wrapper with command-line style arguments naming a controller URL and a server port,
 * then writes one setup of load values and switch states to named tags through it. The switch
 * states come from the preset chosen by iConfig, while the loads keep their defaults.
 */
package com.ab.gti;

public class MCTest {

	public static void main(String[] args) {
		
		// The system property mctest.cipUrl gives another controller address.
		String[] arg = {"-jucs", System.getProperty("mctest.cipUrl", "cip://2:192.168.56.10/1:4"), "-gtiServerPort","4000"};
		
		Wrapper test = new Wrapper(arg);
		
		test.start();
		
		// These load values are shared by every preset; only the switch flags below change with
		// iConfig.
		Float LoadMW_1 =  7F;
		Float LoadMW_2 =  7F;
		
		Boolean Switch_1 = true;
		Boolean Switch_2 = true;
		Boolean Switch_3 = false;

		Boolean SourceSwitch_a = true;
		Boolean SourceSwitch_b = true;
		
		// All six RA loads start at 1 and are written unchanged.
		Float LoadRA_1 =  1F;
		Float LoadRA_2 =  1F;
		Float LoadRA_3 =  1F;
		Float LoadRA_4 =  1F;
		Float LoadRA_5 =  1F;
		Float LoadRA_6 =  1F;
				
		// Selects the switch preset: each value from 1 to 5 overrides all five switch flags, and
		// any other value keeps the defaults set above. With 5, only SourceSwitch_b stays true.
		int iConfig=5;
		
		if (iConfig == 1) {
		    Switch_1= false;
			Switch_2= false;
			Switch_3= false;
			
			SourceSwitch_a = true;
			SourceSwitch_b = false;
		}
		
		if (iConfig == 2) {
		    Switch_1= false;
			Switch_2= true;
			Switch_3= false;
			 
			SourceSwitch_a = true;
			SourceSwitch_b = true;
		}
		
		if (iConfig == 3) {
		    Switch_1= false;
			Switch_2= false;
			Switch_3= true;

			SourceSwitch_a = true;
			SourceSwitch_b = true;
		}

		if  (iConfig == 4){
		    Switch_1= true;
			Switch_2= false;
			Switch_3= false;
			 
			SourceSwitch_a = true;
			SourceSwitch_b = true;
		}
		
		if  (iConfig == 5){
		    Switch_1= false;
			Switch_2= false;
			Switch_3= false;
			 
			SourceSwitch_a = false;
			SourceSwitch_b = true;
		}
		
		// Writes run in this order. An exception ends the remaining writes and is reported.
		try {
			
			test.writeTag("BRANCH_1_BUS_1_LOAD_1_RA", LoadRA_1);
			test.writeTag("BRANCH_1_BUS_1_LOAD_2_RA", LoadRA_2);
			test.writeTag("BRANCH_1_BUS_2_LOAD_1_RA", LoadRA_3);
			test.writeTag("BRANCH_2_BUS_1_LOAD_1_RA", LoadRA_4);
			test.writeTag("BRANCH_2_BUS_1_LOAD_2_RA", LoadRA_5);
			test.writeTag("BRANCH_2_BUS_2_LOAD_1_RA", LoadRA_6);
			
			test.writeTag("BRANCH_1_BUS_1_DISTAL_DUMMY", Switch_1);
			test.writeTag("BRANCH_2_BUS_1_DISTAL_DUMMY", Switch_2);
			
			test.writeTag("CROSSTIE_2_DUMMY", Switch_3);

			test.writeTag("SOURCE_3_User", SourceSwitch_a);
			test.writeTag("SOURCE_4_DUMMY", SourceSwitch_b);
			
			// The remaining switches are written as fixed constants, independent of iConfig.
			test.writeTag("BRANCH_1_BUS_2_DISTAL_DUMMY", new Boolean(false));
			test.writeTag("BRANCH_2_BUS_2_DISTAL_DUMMY", new Boolean(false));
			
			test.writeTag("BRANCH_1_BUS_2_PROXIMAL_DUMMY", new Boolean(false));
			test.writeTag("BRANCH_2_BUS_2_PROXIMAL_DUMMY", new Boolean(false));
			test.writeTag("BRANCH_1_BUS_1_PROXIMAL_DUMMY", new Boolean(false));
			test.writeTag("BRANCH_2_BUS_1_PROXIMAL_DUMMY", new Boolean(false));
			
			// CROSSTIE_1_DUMMY is the only fixed constant written as true.
			test.writeTag("CROSSTIE_1_DUMMY", new Boolean(true));
			
		} catch (Exception e) {
			System.err.println("MCTest: writing the setup failed: " + e.getMessage());
			e.printStackTrace();
		}
		
	}

}
