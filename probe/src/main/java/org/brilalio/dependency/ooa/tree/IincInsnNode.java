package org.brilalio.dependency.ooa.tree;

import java.util.Map;

import org.brilalio.dependency.ooa.MethodVisitor;
import org.brilalio.dependency.ooa.Opcodes;

/**
 * An IINC instruction.
 *
 */
public class IincInsnNode extends AbstractInsnNode {

    /**
     * Index of the local variable to be incremented.
     */
    public int var;

    /**
     * Amount to increment the local variable by.
     */
    public int incr;

    /**
     * Constructs a new {@link IincInsnNode}.
     *
     * @param var index of the local variable to be incremented.
     * @param incr increment amount to apply to the variable.
     */
    public IincInsnNode(final int var, final int incr) {
        // The opcode is always IINC; only the variable index and increment vary.
        super(Opcodes.IINC);
        this.var = var;
        this.incr = incr;
    }

    @Override
    public int getType() {
        return IINC_INSN;
    }

    @Override
    public void accept(final MethodVisitor methodVisitor) {
        // The instruction is visited before its annotations so that they attach to it.
        methodVisitor.visitIincInsn(var, incr);
        acceptAnnotations(methodVisitor);
    }

    @Override
    public AbstractInsnNode clone(final Map<LabelNode, LabelNode> clonedLabels) {
        // The label map goes unused because IINC references no labels; annotations are copied onto
        // the clone.
        return new IincInsnNode(var, incr).cloneAnnotations(this);
    }
}
