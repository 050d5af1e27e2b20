package com.pelbedor.scope.tracing.utils.sourcecode;

import com.pelbedor.scope.tracing.logger.ScopeLogger;

import java.io.IOException;
import java.io.InputStream;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * Public: the HttpURLConnection advice calls createFrame(StackTraceElement[]) by reflection.
 */
public enum SourceCodeFrameFactory {
    INSTANCE;

    /**
     * The line is the first one of the method's code, read from the line-number table of the class
     * file the system class loader finds; -1 when there is none. Of overloads, the first is taken.
     */
    public SourceCodeFrame createFrame(String className, String methodName) {
        FirstLineClassVisitor classVisitor = new FirstLineClassVisitor(methodName);
        try (InputStream classFile = ClassLoader.getSystemClassLoader().getResourceAsStream(className.replace('.', '/') + ".class")) {
            if (classFile != null) {
                new ClassReader(classFile).accept(classVisitor, ClassReader.SKIP_FRAMES);
            }
        } catch (IOException | IllegalArgumentException e) {
            // IllegalArgumentException: a class file version newer than ASM reads.
            ScopeLogger.INSTANCE.warn("Could not read the class file of " + className, e);
        }
        return new SourceCodeFrame(getSourceCode(className, classVisitor.sourceFileName), methodName, classVisitor.line);
    }

    public SourceCodeFrame createFrame(StackTraceElement element) {
        int line = element.getLineNumber() > 0 ? element.getLineNumber() : -1;
        return new SourceCodeFrame(getSourceCode(element.getClassName(), element.getFileName()), element.getMethodName(), line);
    }

    /**
     * The frame of the first element with source, else of the first element.
     */
    public SourceCodeFrame createFrame(StackTraceElement[] stackTrace) {
        return createFrame(StackTraceElementLocator.INSTANCE.getFirstWithSourceCode(stackTrace));
    }

    private SourceCode getSourceCode(String className, String sourceFileName) {
        SourceCode sourceCode = SourceCodeUtils.INSTANCE.get(className);
        return sourceCode != null ? sourceCode : new SourceCode(className, null, sourceFileName, null, null);
    }

    private static class FirstLineClassVisitor extends ClassVisitor {
        private final String methodName;
        private String sourceFileName;
        private int line = -1;

        FirstLineClassVisitor(String methodName) {
            super(Opcodes.ASM9);
            this.methodName = methodName;
        }

        @Override
        public void visitSource(String source, String debug) {
            sourceFileName = source;
        }

        @Override
        public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
            if (line != -1 || !name.equals(methodName)) {
                return null;
            }
            return new MethodVisitor(Opcodes.ASM9) {
                @Override
                public void visitLineNumber(int methodLine, Label start) {
                    if (line == -1) {
                        line = methodLine;
                    }
                }
            };
        }
    }
}
