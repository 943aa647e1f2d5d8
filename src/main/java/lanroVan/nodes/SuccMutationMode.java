/*
 * Three-valued enum whose modes are ADD, REMOVE and REPLACE.
 */
package lanroVan.nodes;

public enum SuccMutationMode {
	ADD, REMOVE, REPLACE;
}
