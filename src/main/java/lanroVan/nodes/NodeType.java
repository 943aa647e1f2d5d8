package lanroVan.nodes;

/**
 * Enums representing the position of a node in a tree
 */
public enum NodeType {
    VARIABLE, //Y variable
    SHIFTED_VARIABLE, //X variable shifted in time
    /**
     * Used in successorType to restrict what may fill each argument slot.
     */
    CONSTANT,
    FUNCTION
}
