package org.talend.components.dataqualityrule.service;

import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * Bytecode of the marker class packed beside rules.json in a rules jar:
 * {@code service.insert.QlikTalendRulesFileLocation<version> extends QlikRulesFileLocation}, so that the jar of a
 * version is found on the class path by that class's name.
 */
public final class QlikTalendRulesFileLocationDump {

    private QlikTalendRulesFileLocationDump() {
    }

    public static byte[] dump(final String ruleVersion) {
        String superName = "org/talend/components/dataqualityrule/service/QlikRulesFileLocation";
        // Flag 0 computes neither frames nor max sizes, so the visitMaxs call below must give
        // them.
        ClassWriter classWriter = new ClassWriter(0);
        // The version is appended unchanged to the internal name, so it may hold only characters
        // legal in a class name.
        classWriter.visit(Opcodes.V1_8, Opcodes.ACC_PUBLIC | Opcodes.ACC_SUPER,
                "org/talend/components/dataqualityrule/service/insert/QlikTalendRulesFileLocation" + ruleVersion, null,
                superName, null);
        MethodVisitor constructor = classWriter.visitMethod(Opcodes.ACC_PUBLIC, "<init>", "()V", null, null);
        constructor.visitCode();
        constructor.visitVarInsn(Opcodes.ALOAD, 0);
        // The constructor only calls the superclass's no-argument constructor, which therefore has
        // to exist.
        constructor.visitMethodInsn(Opcodes.INVOKESPECIAL, superName, "<init>", "()V", false);
        constructor.visitInsn(Opcodes.RETURN);
        // Stack 1 and locals 1: both are the single "this" reference.
        constructor.visitMaxs(1, 1);
        constructor.visitEnd();
        classWriter.visitEnd();
        return classWriter.toByteArray();
    }
}
