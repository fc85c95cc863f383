package galrirex.terminals;

/**
 * Type 0: holds a slot in the address list and reads no frame.
 */
public class TerminalFake extends TerminalBase {

    /**
     * Every frame returns -1, the code for a frame that cannot be read.
     */
    @Override
    public int doAction(byte[] frame) {
        return -1;
    }

    /**
     * doAction above never calls this.
     */
    @Override
    protected int chipAction() {
        return -1;
    }
}
