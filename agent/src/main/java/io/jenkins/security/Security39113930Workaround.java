/*
 * Rewrites the bytecode of three named classes as the JVM loads them, through a
 * java.lang.instrument agent that premain registers. In both resolveClass(ObjectStreamClass)
 * methods, each value returned by the inherited ObjectInputStream.resolveClass call is passed
 * through ClassFilter.check before the method goes on to use it. In hudson/FilePath, readFromTar
 * gains a check that rejects a non-directory tar entry whose path normalizes to the extraction
 * base directory. transform routes each name to a mandatory or an optional wrapper; both delegate
 * to tryTransform and then to the matching inner transform, and a null result anywhere makes the
 * JVM keep the original bytes. A failed mandatory rewrite ends the process unless a system
 * property prevents it, while a failed optional rewrite is only logged.
 */
package io.jenkins.security;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.jenkins.security.asm.ClassReader;
import io.jenkins.security.asm.ClassVisitor;
import io.jenkins.security.asm.ClassWriter;
import io.jenkins.security.asm.MethodVisitor;
import io.jenkins.security.asm.Opcodes;
import io.jenkins.security.asm.tree.AbstractInsnNode;
import io.jenkins.security.asm.tree.InsnList;
import io.jenkins.security.asm.tree.InsnNode;
import io.jenkins.security.asm.tree.JumpInsnNode;
import io.jenkins.security.asm.tree.LabelNode;
import io.jenkins.security.asm.tree.LdcInsnNode;
import io.jenkins.security.asm.tree.LocalVariableNode;
import io.jenkins.security.asm.tree.MethodInsnNode;
import io.jenkins.security.asm.tree.MethodNode;
import io.jenkins.security.asm.tree.TypeInsnNode;
import io.jenkins.security.asm.tree.VarInsnNode;

import java.io.IOException;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;
import java.util.Set;

/**
 * Class file transformer instrumenting hudson.remoting.ObjectInputStreamEx,
 * hudson.remoting.MultiClassLoaderSerializer$Input, and hudson.FilePath (SECURITY-3930).
 */
public class Security39113930Workaround implements ClassFileTransformer {

    /**
     * Internal slash-separated name, which is the form the JVM passes to transform as className.
     */
    private static final String CLASS_OBJECT_INPUT_STREAM_EX =
            "hudson/remoting/ObjectInputStreamEx";

    /**
     * Used only to route classes in transform; the owner name used in the injected GETFIELD is
     * read from the class file itself.
     */
    private static final String CLASS_MULTI_CLASS_LOADER_SERIALIZER_INPUT =
            "hudson/remoting/MultiClassLoaderSerializer$Input";

    private static final String CLASS_FILE_PATH =
            "hudson/FilePath";

    /**
     * Set of class names transformed by this agent.
     */
    public static final Set<String> TRANSFORMED_CLASS_NAMES =
            Set.of(CLASS_OBJECT_INPUT_STREAM_EX,
                    CLASS_MULTI_CLASS_LOADER_SERIALIZER_INPUT,
                    CLASS_FILE_PATH);

    /**
     * System property to disable this workaround.
     */
    public static final String DISABLE_PROPERTY_NAME =
            Security39113930Workaround.class.getName() + ".DISABLE";

    /**
     * Read once when this class initializes. Boolean.getBoolean yields true only when the
     * property's value is "true", ignoring case, so setting the property later in the run has no
     * effect.
     */
    private static final boolean DISABLE = Boolean.getBoolean(DISABLE_PROPERTY_NAME);

    /**
     * Called by the JVM for each class it defines after premain registers this transformer;
     * returning null tells the JVM to keep classfileBuffer unchanged. Only exact matches of the
     * three names are rewritten, and each match is routed by how a failure should be handled.
     */
    @Override
    public byte[] transform(ClassLoader loader,
                            String className,
                            Class<?> classBeingRedefined,
                            ProtectionDomain protectionDomain,
                            byte[] classfileBuffer
    ) throws IllegalClassFormatException {
        if (DISABLE) {
            // The disable notice is logged only for classes that would otherwise have been
            // rewritten, so every other class passes silently.
            if (TRANSFORMED_CLASS_NAMES.contains(className)) {
                log("Skipping transformation of class "
                        + className
                        + " because "
                        + DISABLE_PROPERTY_NAME
                        + " is set");
            }

            return null;
        }

        // Note: classes are matched by name only, regardless of the class loader.

        // Mandatory — shut down if fails
        if (CLASS_OBJECT_INPUT_STREAM_EX.equals(className)) {
            return transformMandatory(className, classfileBuffer,
                    Security39113930Workaround::innerTransformObjectInputStreamEx);
        }

        // Mandatory — shut down if fails
        if (CLASS_MULTI_CLASS_LOADER_SERIALIZER_INPUT.equals(className)) {
            return transformMandatory(className, classfileBuffer,
                    Security39113930Workaround::innerTransformMultiClassLoaderSerializer);
        }

        // Optional — log and continue without FilePath patch
        if (CLASS_FILE_PATH.equals(className)) {
            return transformOptional(className, classfileBuffer,
                    Security39113930Workaround::innerTransformFilePath);
        }

        // Not a class of interest
        return null;
    }

    /**
     * Any exception from the inner transform, including the IllegalStateException raised when no
     * injection point is found, is logged with its full stack trace, and the class then loads
     * unchanged. Unless the SKIP_SHUTDOWN property is true, the process then exits with status 1.
     */
    @SuppressFBWarnings(
            value = "INFORMATION_EXPOSURE_THROUGH_AN_ERROR_MESSAGE",
            justification = "Stack trace needed for diagnostics"
    )
    private static byte[] transformMandatory(String className, byte[] classfileBuffer, Transformer transformer) {
        try {
            return tryTransform(className, classfileBuffer, transformer);
        } catch (Exception e) {
            log("Exception transforming " + className);
            e.printStackTrace(System.err);

            log("Failed to transform " + className + ", cannot prevent exploitation.");
            // Built the same way as DISABLE_PROPERTY_NAME, as this class's fully qualified name
            // plus a suffix, but read at the moment of failure instead of being cached.
            String skipShutdownPropertyName =
                    Security39113930Workaround.class.getName() + ".SKIP_SHUTDOWN";
            if (Boolean.getBoolean(skipShutdownPropertyName)) {
                log("Skipping shutdown because " + skipShutdownPropertyName + " is set.");
            } else {
                log("Shutting down.");
                // System.exit never returns, so it runs on a separate thread; this lets transform
                // return null to the JVM instead of stalling the thread that is loading the class.
                new Thread(() -> System.exit(1)).start();
            }
            return null;
        }
    }

    /**
     * Unlike the mandatory path, this logs only the exception's class and message, and the process
     * keeps running with the original FilePath bytes.
     */
    private static byte[] transformOptional(String className, byte[] classfileBuffer, Transformer transformer) {
        try {
            return tryTransform(className, classfileBuffer, transformer);
        } catch (Exception e) {
            log("Exception transforming " + className + ": " + e.getClass().getName() + ": " + e.getMessage());
            log("Failed to transform hudson/FilePath — this Jenkins version may be older than 2.555 "
                    + "or the class structure has changed. FilePath (SECURITY-3930) protection may not be active.");
            return null;
        }
    }

    /**
     * Shared by both wrappers. Any exception from the transformer propagates to the caller, which
     * decides whether the failure is fatal.
     */
    private static byte[] tryTransform(String className, byte[] classfileBuffer, Transformer transformer)
            throws Exception {
        log("Performing transformation of " + className);
        byte[] transformed = transformer.transform(classfileBuffer);
        if (transformed != null) {
            log("Successfully transformed " + className);
            return transformed;
        }
        // A null from an inner transform means it found its own injected code already in the
        // class, so the original bytes are kept.
        log(className + " is already patched; workaround not needed.");
        return null;
    }

    /**
     * Lets the inner transforms be passed as method references while still declaring checked
     * exceptions, which java.util.function.Function does not allow.
     */
    @FunctionalInterface
    private interface Transformer {
        byte[] transform(byte[] classfileBuffer) throws Exception;
    }

    /**
     * Looks only inside resolveClass(ObjectStreamClass) and reports true when an INVOKESPECIAL of
     * ObjectInputStream.resolveClass is followed by ClassFilter.check, with no other method call
     * between them. Only method-call instructions reach this visitor, so the loads, GETFIELDs and
     * SWAP that SuperResolveClassWrapper places in between do not break the match.
     */
    private static boolean isAlreadyPatched(byte[] classfileBuffer) {
        // A one-element array so the anonymous visitors can set the result, because captured
        // locals must be effectively final.
        boolean[] found = {false};

        // SKIP_FRAMES is used because only instructions are inspected here; the caller reads the
        // class again from scratch before rewriting it.
        new ClassReader(classfileBuffer).accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
                if ("resolveClass".equals(name) && "(Ljava/io/ObjectStreamClass;)Ljava/lang/Class;".equals(descriptor)) {
                    return new MethodVisitor(Opcodes.ASM9) {
                        // Per-method flag that stays true only while the most recent method call
                        // was the super resolveClass.
                        private boolean sawSuperResolveClass = false;

                        @Override
                        public void visitMethodInsn(int opcode, String owner, String methodName, String methodDescriptor, boolean isInterface) {
                            if (opcode == Opcodes.INVOKESPECIAL
                                    && "java/io/ObjectInputStream".equals(owner)
                                    && "resolveClass".equals(methodName)
                                    && "(Ljava/io/ObjectStreamClass;)Ljava/lang/Class;".equals(methodDescriptor)) {
                                sawSuperResolveClass = true;
                            } else if (sawSuperResolveClass
                                    && opcode == Opcodes.INVOKEVIRTUAL
                                    && "hudson/remoting/ClassFilter".equals(owner)
                                    && "check".equals(methodName)
                                    && "(Ljava/lang/Class;)Ljava/lang/Class;".equals(methodDescriptor)) {
                                found[0] = true;
                            } else {
                                // Any other method call resets the pattern, including a check call
                                // with a different descriptor or one with no super call before it,
                                // so only a directly adjacent pair counts.
                                sawSuperResolveClass = false;
                            }
                        }
                    };
                }
                // Returning null makes ClassReader skip the bodies of all other methods.
                return null;
            }
        }, ClassReader.SKIP_FRAMES);

        return found[0];
    }

    /**
     * Returns null if the filter call is already present and the rewritten class otherwise. Throws
     * IllegalStateException when resolveClass contains no super call to wrap. The injected code
     * reads the instance field filter, of type ClassFilter.
     */
    static byte[] innerTransformObjectInputStreamEx(byte[] classfileBuffer) throws IllegalStateException {
        if (isAlreadyPatched(classfileBuffer)) {
            return null;
        }

        ClassReader cr = new ClassReader(classfileBuffer);
        // Passing the reader lets ASM copy unwrapped methods without re-encoding them.
        // COMPUTE_FRAMES rebuilds the stack map frames for the lengthened resolveClass, which is
        // why frames are skipped while reading.
        ClassWriter cw = new ClassWriter(cr, ClassWriter.COMPUTE_FRAMES);
        // The wrapper sets this on each injection; it is checked after the pass to catch a class
        // whose shape no longer matches.
        boolean[] transformed = {false};

        cr.accept(new ClassVisitor(Opcodes.ASM9, cw) {
            @Override
            public MethodVisitor visitMethod(int access,
                                             String name,
                                             String descriptor,
                                             String signature,
                                             String[] exceptions) {
                MethodVisitor mv = super.visitMethod(access, name, descriptor, signature, exceptions);
                // Matched by name and exact descriptor, so any other overload of resolveClass
                // passes through untouched.
                if ("resolveClass".equals(name)
                        && "(Ljava/io/ObjectStreamClass;)Ljava/lang/Class;".equals(descriptor)) {
                    // The two trailing nulls make the filter come straight from this.filter, with
                    // no second field read.
                    return new SuperResolveClassWrapper(
                            Opcodes.ASM9, mv, transformed,
                            CLASS_OBJECT_INPUT_STREAM_EX,
                            "filter", "Lhudson/remoting/ClassFilter;",
                            null, null
                    );
                }
                return mv;
            }
        }, ClassReader.SKIP_FRAMES);

        // Without an injected call the class would load unfiltered, so this case becomes an
        // exception, which the mandatory wrapper turns into a shutdown.
        if (!transformed[0]) {
            throw new IllegalStateException("Could not find injection point in ObjectInputStreamEx.resolveClass");
        }

        return cw.toByteArray();
    }

    /**
     * Follows the same flow as innerTransformObjectInputStreamEx, but reaches the filter in two
     * field reads: this.channel, then that Channel's classFilter field.
     */
    static byte[] innerTransformMultiClassLoaderSerializer(byte[] classfileBuffer) throws IllegalStateException {
        if (isAlreadyPatched(classfileBuffer)) {
            return null;
        }

        ClassReader cr = new ClassReader(classfileBuffer);
        ClassWriter cw = new ClassWriter(cr, ClassWriter.COMPUTE_FRAMES);
        boolean[] transformed = {false};

        // The first pass uses SKIP_CODE and only reads the class header, to learn the internal
        // name that becomes the owner of the injected GETFIELD of channel.
        String[] classNameHolder = {null};
        cr.accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
                classNameHolder[0] = name;
            }
        }, ClassReader.SKIP_CODE);

        // The second pass does the actual rewrite into cw.
        cr.accept(new ClassVisitor(Opcodes.ASM9, cw) {
            @Override
            public MethodVisitor visitMethod(int access,
                                             String name,
                                             String descriptor,
                                             String signature,
                                             String[] exceptions) {
                MethodVisitor mv = super.visitMethod(access, name, descriptor, signature, exceptions);
                if ("resolveClass".equals(name)
                        && "(Ljava/io/ObjectStreamClass;)Ljava/lang/Class;".equals(descriptor)) {
                    // For example, for the nested Input class the injected code reads
                    // this.channel, then channel.classFilter, and then calls check on the resolved
                    // class.
                    return new SuperResolveClassWrapper(
                            Opcodes.ASM9, mv, transformed,
                            classNameHolder[0],
                            "channel", "Lhudson/remoting/Channel;",
                            "hudson/remoting/Channel", "classFilter"
                    );
                }
                return mv;
            }
        }, ClassReader.SKIP_FRAMES);

        if (!transformed[0]) {
            throw new IllegalStateException("Could not find injection point in MultiClassLoaderSerializer$Input.resolveClass");
        }

        return cw.toByteArray();
    }

    /**
     * Unified MethodVisitor wrapper that injects a ClassFilter.check() call
     * after every INVOKESPECIAL ObjectInputStream.resolveClass() instruction.
     */
    private static class SuperResolveClassWrapper extends MethodVisitor {
        /**
         * Shared with the enclosing visitor and set to true after each injection, so the caller
         * can tell whether any call site matched.
         */
        private final boolean[] transformed;
        /**
         * Internal name of the class whose field holds either the filter or the Channel.
         */
        private final String ownerClass;
        private final String fieldName;
        private final String fieldDesc;
        /**
         * Being non-null only selects the second GETFIELD; that GETFIELD's owner is derived from
         * fieldDesc, not taken from this value.
         */
        private final String chainOwner;
        /**
         * Field read from the object that fieldName loaded; the injected GETFIELD expects it to
         * have type ClassFilter.
         */
        private final String chainField;

        SuperResolveClassWrapper(int api, MethodVisitor mv, boolean[] transformed,
                                 String ownerClass,
                                 String fieldName, String fieldDesc,
                                 String chainOwner, String chainField) {
            super(api, mv);
            this.transformed = transformed;
            this.ownerClass = ownerClass;
            this.fieldName = fieldName;
            this.fieldDesc = fieldDesc;
            this.chainOwner = chainOwner;
            this.chainField = chainField;
        }

        /**
         * The original call is forwarded first, so the injected instructions operate on its
         * result. Every matching call site in the method is wrapped, not only the first.
         */
        @Override
        public void visitMethodInsn(int opcode, String owner, String name, String descriptor, boolean isInterface) {
            super.visitMethodInsn(opcode, owner, name, descriptor, isInterface);
            // Only a super-style INVOKESPECIAL of ObjectInputStream.resolveClass matches; virtual
            // calls to any other resolveClass are left alone.
            if (opcode == Opcodes.INVOKESPECIAL
                    && "java/io/ObjectInputStream".equals(owner)
                    && "resolveClass".equals(name)
                    && "(Ljava/io/ObjectStreamClass;)Ljava/lang/Class;".equals(descriptor)) {
                // Stack on entry: ..., Class(result)
                // Goal:           ..., Class(result)   (filtered)
                //
                // Push the filter instance, swap it under the result, then call check().
                mv.visitVarInsn(Opcodes.ALOAD, 0);
                // Reads the field fieldName from this, for example filter of type ClassFilter or
                // channel of type Channel.
                mv.visitFieldInsn(Opcodes.GETFIELD, ownerClass, fieldName, fieldDesc);
                // Taken only when chainOwner is set. For fieldDesc "Lhudson/remoting/Channel;",
                // the substring below yields hudson/remoting/Channel as the owner of the
                // classFilter read.
                if (chainOwner != null) {
                    // Convert field descriptor "Lowner;" to owner type "owner"
                    String intermediateType = fieldDesc.substring(1, fieldDesc.length() - 1);
                    mv.visitFieldInsn(Opcodes.GETFIELD, intermediateType, chainField, "Lhudson/remoting/ClassFilter;");
                }
                // Stack: ..., Class, filterInstance
                mv.visitInsn(Opcodes.SWAP);
                // Stack: ..., filterInstance, Class
                mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "hudson/remoting/ClassFilter", "check", "(Ljava/lang/Class;)Ljava/lang/Class;", false);
                // Stack: ..., Class(filtered)
                transformed[0] = true;
            }
        }
    }

    /**
     * Patches FilePath.readFromTar.
     * Adds a check after the Path.startsWith traversal check.
     * This is optional — if it fails, we log and continue without the FilePath patch.
     */
    static byte[] innerTransformFilePath(byte[] classfileBuffer) throws Exception {
        // Returns null when readFromTar already calls Path.equals and the patched class otherwise;
        // throws IllegalStateException when the method does not have the expected shape.
        ClassReader cr = new ClassReader(classfileBuffer);
        ClassWriter cw = new ClassWriter(cr, ClassWriter.COMPUTE_FRAMES);
        boolean[] transformed = {false};
        // Set when any readFromTar already contains a Path.equals call; this takes precedence over
        // both failure flags checked below.
        boolean[] alreadyPatched = {false};
        // Set when the required locals exist but either the traversal-check label or the loop head
        // cannot be found.
        boolean[] patchFailed = {false};

        // Read with no flags so that the method tree keeps debug information such as the local
        // variable table, which tryPatch needs to find slots.
        cr.accept(new ClassVisitor(Opcodes.ASM9, cw) {
            @Override
            public MethodVisitor visitMethod(int access,
                                             String name,
                                             String descriptor,
                                             String signature,
                                             String[] exceptions) {
                MethodVisitor mv = super.visitMethod(access, name, descriptor, signature, exceptions);
                // Matched by name only, so every overload named readFromTar gets its own node and
                // its own patch attempt.
                if ("readFromTar".equals(name)) {
                    // The node buffers the whole method and writes it to mv only at visitEnd,
                    // after any change has been made.
                    return new FilePathReadFromTarNode(Opcodes.ASM9, access, name, descriptor, signature, exceptions,
                            mv, transformed, alreadyPatched, patchFailed);
                }
                return mv;
            }
        }, 0);

        if (alreadyPatched[0]) {
            return null; // Already has our patch, skip
        }

        if (patchFailed[0]) {
            throw new IllegalStateException("Could not find injection point in FilePath.readFromTar");
        }

        // Reached when no readFromTar was visited, or when one lacked a required named local,
        // since neither case sets the other flags.
        if (!transformed[0]) {
            throw new IllegalStateException("FilePath.readFromTar has unexpected shape");
        }

        return cw.toByteArray();
    }

    /**
     * MethodNode for FilePath.readFromTar that injects a check for entries resolving to the base directory.
     * After the Path.startsWith traversal check, adds:
     * if (new File(destDir, entryName).toPath().normalize().equals(normalizedAbsoluteBaseDir)) {
     * if (te.isDirectory()) continue;
     * throw new IOException("Tar " + name + " contains non-directory entry that resolves to base directory: " + entryName);
     * }
     */
    private static class FilePathReadFromTarNode extends MethodNode {
        /**
         * Writer-side visitor that the finished method is replayed into.
         */
        private final MethodVisitor next;
        private final boolean[] transformed;
        private final boolean[] alreadyPatched;
        private final boolean[] patchFailed;

        FilePathReadFromTarNode(int api, int access, String name, String descriptor,
                                String signature, String[] exceptions,
                                MethodVisitor next, boolean[] transformed,
                                boolean[] alreadyPatched, boolean[] patchFailed) {
            super(api, access, name, descriptor, signature, exceptions);
            this.next = next;
            this.transformed = transformed;
            this.alreadyPatched = alreadyPatched;
            this.patchFailed = patchFailed;
        }

        /**
         * visitEnd fires after the whole body has been recorded, so the instruction list is
         * complete when patching starts.
         */
        @Override
        public void visitEnd() {
            super.visitEnd();

            // A false return leaves the instructions unchanged; the flags set inside tryPatch tell
            // the caller why.
            if (tryPatch()) {
                transformed[0] = true;
            }

            // Always write out the method (patched or not)
            accept(next);
        }

        /**
         * Returns true only after inserting the check. Slots are looked up before the
         * existing-patch scan, so a method that lacks a required local is reported as having an
         * unexpected shape even if it already contains Path.equals.
         */
        private boolean tryPatch() {
            // We'll need local variable slots for:
            // - te (TarEntry)
            // - normalizedAbsoluteBaseDir (Path)
            // - name (String) - tar name for error messages
            // - entryName (String)
            // Find them from local variable table
            int slotTe = findLocalSlot("te", "Lorg/apache/tools/tar/TarEntry;");
            int slotNormBaseDir = findLocalSlot("normalizedAbsoluteBaseDir", "Ljava/nio/file/Path;");
            int slotName = findLocalSlot("name", "Ljava/lang/String;");
            int slotEntryName = findLocalSlot("entryName", "Ljava/lang/String;");
            int slotDestDir = findLocalSlot("destDir", "Ljava/io/File;");
            if (slotDestDir < 0) {
                // Used only when the table has no local named destDir of type File; unlike the
                // four lookups above, a missing destDir never aborts the patch.
                slotDestDir = 1; // local variables fallback (first parameter)
            }

            // A missing slot returns false without setting any flag, which the caller reports as
            // an unexpected shape.
            if (slotTe < 0 || slotNormBaseDir < 0 || slotName < 0 || slotEntryName < 0) {
                return false;
            }

            for (AbstractInsnNode insn = instructions.getFirst(); insn != null; insn = insn.getNext()) {
                if (insn instanceof MethodInsnNode) {
                    MethodInsnNode min = (MethodInsnNode) insn;
                    // Any call to Path.equals anywhere in the method, with any descriptor, is
                    // taken to mean the injected check is already there.
                    if ("equals".equals(min.name) && "java/nio/file/Path".equals(min.owner)) {
                        alreadyPatched[0] = true;
                        return false;
                    }
                }
            }

            // Find the label following the traversal check
            AbstractInsnNode injectionPoint = findPostTraversalCheckLabel();
            // patchFailed makes the caller throw "Could not find injection point".
            if (injectionPoint == null) {
                patchFailed[0] = true;
                return false;
            }

            // Find the "continue" label for the loop
            LabelNode continueLabel = findLoopContinueLabel();
            // This label is needed as the jump target for directory entries that resolve to the
            // base directory.
            if (continueLabel == null) {
                patchFailed[0] = true;
                return false;
            }

            // Build the new label to insert our check
            LabelNode skipLabel = new LabelNode();

            // The exception message is assembled with a StringBuilder. For example, name "a.tar"
            // and entryName "." give "Tar a.tar contains non-directory entry that resolves to base
            // directory: .".
            InsnList patch = new InsnList();
            patch.add(new TypeInsnNode(Opcodes.NEW, "java/io/File"));
            patch.add(new InsnNode(Opcodes.DUP));
            patch.add(new VarInsnNode(Opcodes.ALOAD, slotDestDir));
            patch.add(new VarInsnNode(Opcodes.ALOAD, slotEntryName));
            patch.add(new MethodInsnNode(Opcodes.INVOKESPECIAL, "java/io/File", "<init>", "(Ljava/io/File;Ljava/lang/String;)V", false));
            patch.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL, "java/io/File", "toPath", "()Ljava/nio/file/Path;", false));
            patch.add(new MethodInsnNode(Opcodes.INVOKEINTERFACE, "java/nio/file/Path", "normalize", "()Ljava/nio/file/Path;", true));
            patch.add(new VarInsnNode(Opcodes.ALOAD, slotNormBaseDir));
            patch.add(new MethodInsnNode(Opcodes.INVOKEINTERFACE, "java/nio/file/Path", "equals", "(Ljava/lang/Object;)Z", true));
            patch.add(new JumpInsnNode(Opcodes.IFEQ, skipLabel)); // if (!path.equals(base)) skip check
            patch.add(new VarInsnNode(Opcodes.ALOAD, slotTe));
            patch.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL, "org/apache/tools/tar/TarEntry", "isDirectory", "()Z", false));
            // Jumps to the loop head that findLoopContinueLabel found, so the next entry is read
            // and nothing more is done for this one.
            patch.add(new JumpInsnNode(Opcodes.IFNE, continueLabel)); // if (te.isDirectory()) continue;
            patch.add(new TypeInsnNode(Opcodes.NEW, "java/io/IOException"));
            patch.add(new InsnNode(Opcodes.DUP));
            patch.add(new TypeInsnNode(Opcodes.NEW, "java/lang/StringBuilder"));
            patch.add(new InsnNode(Opcodes.DUP));
            patch.add(new MethodInsnNode(Opcodes.INVOKESPECIAL, "java/lang/StringBuilder", "<init>", "()V", false));
            patch.add(new LdcInsnNode("Tar "));
            patch.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL, "java/lang/StringBuilder", "append", "(Ljava/lang/String;)Ljava/lang/StringBuilder;", false));
            patch.add(new VarInsnNode(Opcodes.ALOAD, slotName));
            patch.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL, "java/lang/StringBuilder", "append", "(Ljava/lang/String;)Ljava/lang/StringBuilder;", false));
            patch.add(new LdcInsnNode(" contains non-directory entry that resolves to base directory: "));
            patch.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL, "java/lang/StringBuilder", "append", "(Ljava/lang/String;)Ljava/lang/StringBuilder;", false));
            patch.add(new VarInsnNode(Opcodes.ALOAD, slotEntryName));
            patch.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL, "java/lang/StringBuilder", "append", "(Ljava/lang/String;)Ljava/lang/StringBuilder;", false));
            patch.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL, "java/lang/StringBuilder", "toString", "()Ljava/lang/String;", false));
            patch.add(new MethodInsnNode(Opcodes.INVOKESPECIAL, "java/io/IOException", "<init>", "(Ljava/lang/String;)V", false));
            patch.add(new InsnNode(Opcodes.ATHROW));
            // Target of the IFEQ: when the two paths differ, execution resumes with the original
            // code that follows the traversal check.
            patch.add(skipLabel);

            // Insert after the post-traversal-check label
            instructions.insert(injectionPoint, patch);
            return true;
        }

        /**
         * Returns the slot of the first table entry that matches both name and descriptor, or -1
         * when there is no table or no match. Live ranges are ignored, so a name reused in two
         * scopes resolves to whichever entry is listed first.
         */
        private int findLocalSlot(String varName, String varDesc) {
            if (localVariables == null) {
                return -1;
            }
            for (LocalVariableNode lv : localVariables) {
                if (varName.equals(lv.name) && varDesc.equals(lv.desc)) {
                    return lv.index;
                }
            }
            return -1;
        }

        /**
         * Scans forward from each Path.startsWith(Path) call to the next ATHROW, giving up on that
         * call if another startsWith or normalize call comes first. Returns the first label after
         * that ATHROW, allowing only pseudo-instructions in between.
         */
        private AbstractInsnNode findPostTraversalCheckLabel() {
            // Look for: INVOKEINTERFACE Path.startsWith(Path)Z ... ATHROW, followed by a LabelNode.
            // That label is the point after the traversal check.
            for (AbstractInsnNode insn = instructions.getFirst(); insn != null; insn = insn.getNext()) {
                if (insn instanceof MethodInsnNode) {
                    MethodInsnNode min = (MethodInsnNode) insn;
                    if ("startsWith".equals(min.name)
                            && "java/nio/file/Path".equals(min.owner)
                            && "(Ljava/nio/file/Path;)Z".equals(min.desc)) {
                        for (AbstractInsnNode next = insn.getNext(); next != null; next = next.getNext()) {
                            if (next.getOpcode() == Opcodes.ATHROW) {
                                for (AbstractInsnNode afterThrow = next.getNext(); afterThrow != null; afterThrow = afterThrow.getNext()) {
                                    if (afterThrow instanceof LabelNode) {
                                        return afterThrow;
                                    }
                                    // Pseudo-instructions such as line numbers and frames report
                                    // opcode -1 and are skipped. A real instruction before any
                                    // label means there is no branch target here, so the search
                                    // fails.
                                    if (afterThrow.getOpcode() != -1) {
                                        return null;
                                    }
                                }
                                // An ATHROW with nothing after it fails the whole search instead
                                // of trying a later startsWith.
                                return null;
                            }
                            if (next instanceof MethodInsnNode) {
                                MethodInsnNode mn = (MethodInsnNode) next;
                                // Another startsWith or normalize before any throw means this
                                // startsWith is not the guarded one, so the outer loop moves on.
                                if ("startsWith".equals(mn.name) || "normalize".equals(mn.name)) {
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            return null;
        }

        /**
         * Uses the first getNextEntry call of any owner and takes the nearest label before it as
         * the loop head.
         */
        private LabelNode findLoopContinueLabel() {
            // The loop continue point is the label preceding the first getNextEntry() call
            for (AbstractInsnNode insn = instructions.getFirst(); insn != null; insn = insn.getNext()) {
                if (insn instanceof MethodInsnNode) {
                    MethodInsnNode min = (MethodInsnNode) insn;
                    if ("getNextEntry".equals(min.name)) {
                        // Search backwards for a LabelNode
                        for (AbstractInsnNode prev = insn.getPrevious(); prev != null; prev = prev.getPrevious()) {
                            // For a loop whose condition calls getNextEntry, the label before that
                            // condition precedes the call, so jumping there fetches the next
                            // entry.
                            if (prev instanceof LabelNode) {
                                return (LabelNode) prev;
                            }
                        }
                    }
                }
            }
            // Also returns null when the call has no label anywhere before it.
            return null;
        }
    }

    /**
     * Every message goes to standard error with a fixed prefix.
     */
    private static void log(String message) {
        System.err.println("SECURITY-3911/3930 Workaround: " + message);
    }

    /**
     * Entry point the JVM runs before main when the jar is given with -javaagent; args is unused.
     * The transformer is registered without retransformation, so only classes defined after this
     * point are seen.
     */
    public static void premain(String args, Instrumentation instrumentation) {
        log("Setting up " + Security39113930Workaround.class.getName());
        instrumentation.addTransformer(new Security39113930Workaround());
    }

    /**
     * Main method to provide usage information.
     *
     * @param args command-line arguments (ignored)
     * @throws IOException never thrown
     */
    public static void main(String[] args) throws IOException {
        System.err.println("This file is a Java agent addressing SECURITY-3911 and SECURITY-3930 in older releases of Jenkins.");
        System.err.println("Usage:");
        System.err.println("    java -javaagent:/path/to/security3911-3930-workaround.jar -jar jenkins.war");
        // Exits with status 1 because running the jar directly does nothing beyond printing usage.
        System.exit(1);
    }
}
