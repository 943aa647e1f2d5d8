/*
 * Fixed-size list of Double constants, seeded with a repeating 0, 1, -1 pattern. setValue
 * overwrites one slot per new value, moving backward from the last index and wrapping around, and
 * refuses values already present.
 */
package lanroVan.populations;

import java.util.ArrayList;

import lanroVan.nodes.SNGPNodeConstantTriplet;

public class ConstantBase extends ArrayList<Double>{

	public int baseSize = 20;
	public int baseIndex;
	
	public ConstantBase(int size) {
		super();
		
		// Seeding with size 5 gives [0.0, 1.0, -1.0, 0.0, 1.0], and the first write goes to index
		// 4.
		baseSize = size;
		baseIndex = size-1;
		for (int i=0; i<baseSize; i++){
			switch(i%3){
				case 0:{
					add(0.0);
					break;
				}
				case 1:{
					add(1.0);
					break;
				}
				case 2:{
					add(-1.0);
					break;
				}
			}
		}
	}

	
	/**
	 * Returns the overwritten index, or -1 when d is already stored, in which case the list and
	 * baseIndex stay as they are.
	 */
	public int setValue(Double d, SNGPNodeConstantTriplet updatedNode){
		int ret = -1;
		if (this.contains(d) == false){
			this.set(baseIndex, d);
			ret = baseIndex;

			// step back to the previous slot, wrapping around to the end
			baseIndex = (baseIndex + baseSize - 1) % baseSize;
		}
		return ret;
	}
	
}
