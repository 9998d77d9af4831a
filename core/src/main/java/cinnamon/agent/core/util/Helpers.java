package cinnamon.agent.core.util;

import cinnamon.agent.core.asm.NameAndAccess;
import cinnamon.shaded.asm.Opcodes;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Convenience methods for injection.
 */
public class Helpers {

    /**
     * Wraps an internal class name as a JVM reference descriptor, e.g. "java/lang/String" gives
     * "Ljava/lang/String;".
     */
    public static String param(final String param) {
        return "L" + param + ";";
    }

    /**
     * The dependencies go into the transformer's second list, separate from the class being added.
     */
    public static ClassAddingTransformer addClass(final ClassBytesLoader classBytesLoader, final String className, final String... dependencies) {
        return new ClassAddingTransformer(classBytesLoader, Arrays.asList(className), Arrays.asList(dependencies));
    }

    public static ClassAddingTransformer addClasses(final ClassBytesLoader classBytesLoader, final String... classNames) {
        return new ClassAddingTransformer(classBytesLoader, Arrays.asList(classNames), Collections.emptyList());
    }

    /**
     * Adds fields with access 0, so they have no access flags (package-private and mutable), plus
     * a getter "name()T" and a setter "name_$eq(T)V" for each field.
     */
    public static AgentBuilder.Transformer addScalaVars(final ClassBytesLoader classBytesLoader, final String clazz, final String... fields) {
        return addScalaVarFieldsAndMethods(classBytesLoader, clazz, true, 0, fields);
    }

    /**
     * Adds getters only and no fields. fieldsAndTypes must alternate name and type.
     */
    public static AgentBuilder.Transformer addScalaAccessors(final ClassBytesLoader classBytesLoader, final String clazz, final String... fields) {
        return addMethods(classBytesLoader, clazz, scalaAccessors(fields));
    }

    /**
     * Passes addFields=false, so only the getter and setter methods are added and no fields are
     * created.
     */
    public static AgentBuilder.Transformer addScalaAccessorsAndMutators(final ClassBytesLoader classBytesLoader, final String clazz, final String... fields) {
        return addScalaVarFieldsAndMethods(classBytesLoader, clazz, false, 0, fields);
    }

    /**
     * Add the given val fields (field names plus a type that starts with L and ends with ; e.g. Ljava/lang/String;).
     * <br>
     * Only use this if the class does not currently have the val, since existing vals will conflict.
     *
     * @param classBytesLoader where to find this class
     * @param clazz       full name of class, using / for packages and $ for inner classes
     * @param fieldsAndTypes  alternative field name and type (type must end with ; and start with L)
     * @param initBody        code for extra initialization after the val fields
     *
     * @return transformer adding the fields, their scala style accessor and mutator methods and the initialization
     */
    public static AgentBuilder.Transformer addScalaFinalVarsNoArgsInit(final ClassBytesLoader classBytesLoader, final String clazz, final String initBody, final String... fieldsAndTypes) {
        // An empty argument list targets the no-args constructor "<init>()V".
        final String initArgs = "";
        return addScalaFinalVars(classBytesLoader, clazz, initArgs, initBody, fieldsAndTypes);
    }

    public static AgentBuilder.Transformer addScalaFinalVars(final ClassBytesLoader classBytesLoader, final String clazz, final String initArgs, final String initBody, final String... fieldsAndTypes) {
        // The fields are added as private final, and then a second transformer inserts initBody
        // into the constructor whose arguments are initArgs.
        return addScalaVarFieldsAndMethods(classBytesLoader, clazz, true, Opcodes.ACC_PRIVATE | Opcodes.ACC_FINAL, fieldsAndTypes).andThen(insertInitialization(classBytesLoader, clazz, initArgs, initBody));
    }

    public static ItemAddingTransformer addScalaVarFieldsAndMethods(final ClassBytesLoader classBytesLoader, final String clazz, final boolean addFields, final int fieldAccess, final String... fieldsAndTypes) {
        // When addFields is false the field list is empty, so fieldAccess is ignored.
        return new ItemAddingTransformer(classBytesLoader, addFields ? fields(fieldAccess, fieldsAndTypes) : Collections.emptyList(), scalaAccessorsAndMutators(fieldsAndTypes), clazz);
    }

    public static ItemAddingTransformer addFinalFields(final ClassBytesLoader classBytesLoader, final String clazz, final String... fieldsAndTypes) {
        // Only private final fields are added. The type entries are read past and do not appear in
        // the result.
        return new ItemAddingTransformer(classBytesLoader, fields(Opcodes.ACC_PRIVATE | Opcodes.ACC_FINAL, fieldsAndTypes), Collections.emptyList(), clazz);
    }

    public static List<NameAndAccess> fields(final String... fieldsAndTypes) {
        return fields(0, fieldsAndTypes);
    }

    /**
     * Takes every even-indexed entry as a field name and skips the type that follows. For
     * ("a","I","b","J") this gives a and b. With an odd length the trailing name is dropped,
     * because len / 2 rounds down.
     */
    public static List<NameAndAccess> fields(final int access, final String... fieldsAndTypes) {
        final int len = fieldsAndTypes.length;
        final NameAndAccess[] fields = new NameAndAccess[len / 2];
        for (int i = 0; i < len / 2; i++) {
            fields[i] = new NameAndAccess(fieldsAndTypes[i * 2], access);
        }
        return Arrays.asList(fields);
    }

    /**
     * fieldsAndTypes must have an even length. With an odd length, reading fieldsAndTypes[i + 1]
     * goes past the end of the array.
     */
    public static List<NameAndAccess> scalaAccessors(final String... fieldsAndTypes) {
        final int len = fieldsAndTypes.length;
        final String[] methods = new String[len / 2];
        for (int i = 0; i < len; i += 2) {
            final String fieldName = fieldsAndTypes[i];
            final String fieldType = fieldsAndTypes[i + 1];
            // For example, "count","I" becomes "count()I". Each pair fills exactly one slot, at
            // index i / 2.
            methods[i / 2] = fieldName + "()" + fieldType;
        }
        return NameAndAccess.convert(methods);
    }

    /**
     * Builds two entries per pair, so the result is twice as long as the field count. The length
     * must be even, because the loop reads i + 1.
     */
    public static List<NameAndAccess> scalaAccessorsAndMutators(final String... fieldsAndTypes) {
        final int len = fieldsAndTypes.length;
        final String[] methods = new String[len];
        for (int i = 0; i < len; i += 2) {
            final String fieldName = fieldsAndTypes[i];
            final String fieldType = fieldsAndTypes[i + 1];
            methods[i] = fieldName + "()" + fieldType;
            // A Scala setter is named name_$eq and returns void, e.g. "count_$eq(I)V".
            methods[i + 1] = fieldName + "_$eq(" + fieldType + ")V";

        }
        return NameAndAccess.convert(methods);
    }


    /**
     * Insert initBody at the end of the Constructor with no arguments.
     * <p>
     * It is important to note that this will work with vals, but will cause problems with instrumented vars (var fields are set in the constructor).
     *
     * @param classBytesLoader where to find this class
     * @param clazz         full name of class, using / for packages and $ for inner classes
     * @param initBody      code for extra initialization in the no-args constructor
     *
     * @return CodeInsertingTransformer for this code insertion
     */
    public static CodeInsertingTransformer insertInitialization(final ClassBytesLoader classBytesLoader, final String clazz, final String initBody) {
        // The empty argument string selects the no-args constructor.
        return insertInitialization(classBytesLoader, clazz, "", initBody);
    }

    /**
     * Insert initBody at the end of the Constructor with the given arguments.
     * <p>
     * It is important to note that this will work with vals, but will cause problems with instrumented vars (var fields are set in the constructor).
     *
     * @param initArgs e.g. Ljava/lang/String;I where args are type signatures (see ASM visitMethod docs),
     *                 without the surrounding ( ) and without the return type
     * @param initBody extra initialization instructions
     *
     * @return CodeInsertingTransformer for this code insertion
     */
    public static CodeInsertingTransformer insertInitialization(final ClassBytesLoader classBytesLoader, final String clazz, final String initArgs,
                                                                final String initBody) {
        // The insertion point is before the return of the matched constructor. Any field the
        // constructor assigns earlier is already set when initBody runs.
        return new CodeInsertingTransformer(classBytesLoader, initMethod(initArgs), new CodeInsertingTransformer.BeforeReturnInsertionPoint(), clazz, initBody);
    }

    public static String initMethod(final String initArgs) {
        // For example, "Ljava/lang/String;I" gives "<init>(Ljava/lang/String;I)V". Constructors
        // always return V.
        return "<init>(" + initArgs + ")V";
    }

    /**
     * Insert a chain call after another method invocation.
     *
     * @param classBytesLoader where to find this class
     * @param clazz       full name of class, using / for packages and $ for inner classes
     * @param mutator     full signature of method that will be changed, e.g. apply(I)I
     * @param lhsType     owner of method of field within mutator, before the field call
     * @param fieldMethod method signature of - e.g. getField()Ljava/lang/Object;
     * @param argIndices  indices of method parameters, e.g. if you wanted to use the first and second args: Array(1, 2).
     *                    Note that if it's not a static mutator, then the 0 index is the this argument, so start from 1.
     * @param chainType   owner of method to be called
     * @param chainMethod method signature of method to be called, with argIndices
     *
     * @return CodeInsertingTransformer for this chain call insertion
     */
    public static CodeInsertingTransformer insertChainCall(final ClassBytesLoader classBytesLoader, final String clazz, final String mutator, final String lhsType,
                                                           final String fieldMethod, final int[] argIndices, final String chainType, final String chainMethod) {
        // Passes a null cast, so no CHECKCAST is emitted.
        return insertChainCall(classBytesLoader, clazz, mutator, lhsType, fieldMethod, null, argIndices, chainType, chainMethod);
    }

    /**
     * Insert a chain call after another method invocation, with support for a cast for the object generated from the first call.
     * The cast type passed in should be something that goes directly into a checkcast operation, e.g
     * somepackage/other/ClassName
     *
     * @param classBytesLoader where to find this class
     * @param clazz       full name of class, using / for packages and $ for inner classes
     * @param mutator     full signature of method that will be changed, e.g. apply(I)I
     * @param lhsType     owner of method of field within mutator, before the field call
     * @param fieldMethod method signature of - e.g. getField()Ljava/lang/Object;
     * @param classFormat optional cast to add after first call, passed into the checkcast operation
     * @param argIndices  indices of method parameters, e.g. if you wanted to use the first and second args: Array(1, 2).
     *                    Note that if it's not a static mutator, then the 0 index is the this argument, so start from 1.
     * @param chainType   owner of method to be called
     * @param chainMethod method signature of method to be called, with argIndices
     *
     * @return CodeInsertingTransformer for this chain call insertion
     */
    public static CodeInsertingTransformer insertChainCall(final ClassBytesLoader classBytesLoader, final String clazz, final String mutator, final String lhsType,
                                                           final String fieldMethod, final String classFormat, final int[] argIndices, final String chainType, final String chainMethod) {
        // chainMethod must contain '('. Without it indexOf returns -1 and substring throws.
        final int openRoundBraceIndex = chainMethod.indexOf('(');
        // For example, "foo(I)V" splits into the name "foo" and the descriptor "(I)V".
        final String chainOwnerName = chainMethod.substring(0, openRoundBraceIndex);
        final String chainDescriptor = chainMethod.substring(openRoundBraceIndex);

        return new CodeInsertingTransformer(classBytesLoader, mutator, new CodeInsertingTransformer.AfterCallAddingInsertionPoint(lhsType, fieldMethod, mv -> {
            // The cast applies to the value the fieldMethod call left on the stack, so that value
            // matches chainType as the receiver.
            if (classFormat != null) {
                mv.visitTypeInsn(Opcodes.CHECKCAST, classFormat);
            }
            final int len = argIndices.length;
            for (int i = 0; i < len; i++) {
                // ALOAD loads only reference slots. Every index in argIndices must therefore point
                // at an object-typed local, not a primitive.
                mv.visitVarInsn(Opcodes.ALOAD, argIndices[i]);
            }
            // INVOKEVIRTUAL consumes the receiver plus the loaded arguments. chainType must be a
            // class and chainMethod an instance method whose descriptor takes those arguments in
            // argIndices order.
            mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, chainType, chainOwnerName, chainDescriptor, false);
        }), clazz, mutator);
    }

    /**
     * Add new method, e.g. apply(I)I).
     * <p>
     * Do not include words private, public, etc.
     *
     * @return ItemAddingTransformer for this method addition
     */
    public static ItemAddingTransformer addMethod(final ClassBytesLoader classBytesLoader, final String clazz, final String methodToAdd) {
        return new ItemAddingTransformer(classBytesLoader, Collections.emptyList(), NameAndAccess.convert(methodToAdd), clazz);
    }

    /**
     * Convenience for addMethod since they are applied in a chain, so all will be in the same class.
     */
    public static ItemAddingTransformer addMethod(final ClassBytesLoader classBytesLoader, final String methodToAdd) {
        // Uses a null class name. This relies on being chained after a transformer that fixes the
        // class.
        return addMethod(classBytesLoader, null, methodToAdd);
    }

    /**
     * Add multiple methods in one go.
     *
     * @param classBytesLoader where to find this class
     * @param clazz        full name of class, using / for packages and $ for inner classes
     * @param methods      methods to add, in format {@link NameAndAccess}
     *
     * @return ItemAddingTransformer for these method additions
     */
    public static ItemAddingTransformer addMethods(final ClassBytesLoader classBytesLoader, final String clazz, final List<NameAndAccess> methods) {
        return new ItemAddingTransformer(classBytesLoader, Collections.emptyList(), methods, clazz);
    }

    /**
     * Insert all before and all after calls.
     *
     * @param classBytesLoader    where to find this class
     * @param addToMethod     method to add to
     * @param callOwner       full name of class being called, using / for packages and $ for inner classes
     * @param callName        method name call to add around
     * @param beforeCallOwner full name of class for before call
     * @param beforeCall      body of method to call before, e.g. Logic.logMethodCall(); if empty uses super
     * @param afterCall       body of method to call after, uses super if empty
     *
     * @return transformer for these code insertions
     */
    public static AgentBuilder.Transformer insertBeforeAndAfterCall(final ClassBytesLoader classBytesLoader, final String addToMethod, final String callOwner,
                                                                    final String callName, final String beforeCallOwner, final String beforeCall, final String afterCall) {
        // Both insertions use beforeCallOwner as the owner of the inserted body. The before
        // insertion is applied first, then the after insertion.
        return insertBeforeCall(classBytesLoader, addToMethod, callOwner, callName, beforeCallOwner, beforeCall)
                .andThen(insertAfterCall(classBytesLoader, addToMethod, callOwner, callName, beforeCallOwner, afterCall));
    }

    /**
     * Insert method body before a method invocation.
     *
     * @param classBytesLoader    where to find this class
     * @param addToMethod     method to add to
     * @param callOwner       full name of class being called, using / for packages and $ for inner classes
     * @param callName        method name call to add around
     * @param beforeCallOwner full name of class for before call
     * @param beforeCall      body of method to call before, e.g. Logic.logMethodCall(); if empty uses super
     */
    public static CodeInsertingTransformer insertBeforeCall(final ClassBytesLoader classBytesLoader, final String addToMethod, final String callOwner,
                                                             final String callName, final String beforeCallOwner, final String beforeCall) {
        return new CodeInsertingTransformer(classBytesLoader, addToMethod, new CodeInsertingTransformer.BeforeCallInsertionPoint(callOwner, callName), beforeCallOwner, beforeCall);
    }

    /**
     * Insert method body before a method invocation.
     *
     * @param classBytesLoader where to find this class
     * @param addToMethod  method to add to
     * @param callName     method name call to add around
     * @param beforeCall   body of method to call before, e.g. Logic.logMethodCall(); if empty uses super
     */
    public static CodeInsertingTransformer insertBeforeCall(final ClassBytesLoader classBytesLoader, final String addToMethod, final String callName, final String beforeCallOwner, final String beforeCall) {
        // A null callOwner is passed through to the insertion point.
        return insertBeforeCall(classBytesLoader, addToMethod, null, callName, beforeCallOwner, beforeCall);
    }

    /**
     * Insert method body after a method invocation.
     *
     * @param classBytesLoader    where to find this class
     * @param addToMethod     method to add to
     * @param callOwner       full name of class being called, using / for packages and $ for inner classes
     * @param callName        method name call to add around
     * @param afterCallOwner  full name of class for after method
     * @param afterCall       body of method to call after, uses super if empty
     *
     * @return CodeInsertingTransformer for this code insertion
     */
    public static CodeInsertingTransformer insertAfterCall(final ClassBytesLoader classBytesLoader, final String addToMethod, final String callOwner,
                                                           final String callName, final String afterCallOwner, final String afterCall) {
        return new CodeInsertingTransformer(classBytesLoader, addToMethod, new CodeInsertingTransformer.AfterCallInsertionPoint(callOwner, callName), afterCallOwner, afterCall);
    }

    /**
     * Insert method body after a method invocation.
     *
     * @param classBytesLoader where to find this class
     * @param addToMethod  method to add to
     * @param callName     method name call to add around
     * @param afterCall    body of method to call after, uses super if empty
     *
     * @return CodeInsertingTransformer for this code insertion
     */
    public static CodeInsertingTransformer insertAfterCall(final ClassBytesLoader classBytesLoader, final String addToMethod, final String callName,
                                                           final String afterCallOwner, final String afterCall) {
        // A null callOwner is passed through to the insertion point.
        return insertAfterCall(classBytesLoader, addToMethod, null, callName, afterCallOwner, afterCall);
    }

    /**
     * Replace the method body.
     *
     * @param classBytesLoader where to find this class
     * @param addToMethod replace this method
     * @param insertType  new body as full class / function
     * @param body code to add to method
     * @return CodeInsertingTransformer for this method replacement
     */
    public static CodeInsertingTransformer replaceMethod(final ClassBytesLoader classBytesLoader, final String addToMethod, final String insertType,
                                                         final String body) {
        return new CodeInsertingTransformer(classBytesLoader, addToMethod, new CodeInsertingTransformer.MethodReplacingInsertionPoint(), insertType, body);
    }

    /**
     * Replace the method body with the body of the same method in the same-name copy of the class
     *
     * @param classBytesLoader where to find this class
     * @param addToMethod replace this method
     */
    public static CodeInsertingTransformer replaceMethod(final ClassBytesLoader classBytesLoader, final String addToMethod) {
        // Passes no owner and no body, so the body comes from the same method of the same-name copy.
        return new CodeInsertingTransformer(classBytesLoader, addToMethod, new CodeInsertingTransformer.MethodReplacingInsertionPoint());
    }

    /**
     * Wrap the given methods so that they are called through an around{Name} method
     * with the same signature.
     *
     * @param classBytesLoader where to find this class
     * @param sourceClass class to read the wrapping methods from, or null to use the transformed class
     * @param methodNames names of the methods to intercept calls
     */
    public static MethodWrappingTransformer wrapMethods(final ClassBytesLoader classBytesLoader, final String sourceClass, final String... methodNames) {
        // wrap returns a new instance each time, so the result of every call must be reassigned
        // here.
        MethodWrappingTransformer instance = new MethodWrappingTransformer(classBytesLoader, sourceClass);
        for(int i = 0; i < methodNames.length; i++) {
            instance = instance.wrap(methodNames[i]);
        }
        return instance;
    }

    /**
     * For example, "apply" becomes "originalApply". An empty name throws, because of substring(0,
     * 1).
     */
    public static final NameAndAccess.NameTransformer PREPEND_ORIGINAL = fieldName -> "original" + fieldName.substring(0, 1).toUpperCase() + fieldName.substring(1);

    /**
     * For example, "apply" becomes "applyOriginal".
     */
    public static final NameAndAccess.NameTransformer APPEND_ORIGINAL = fieldName -> fieldName + "Original";

    /**
     * Replace methods with the transformer and retain original methods with the given names.
     *
     * @param classBytesLoader where to find this class
     * @param methodNames names of methods to keep, renamed original{name}
     */
    public static AgentBuilder.Transformer replaceMethodAndKeepOriginal(final ClassBytesLoader classBytesLoader, final String... methodNames) {
        // Passes a null target and renames the kept methods with the "original" prefix.
        return replaceMethodAndKeepOriginal(classBytesLoader, null, PREPEND_ORIGINAL, methodNames);
    }

    /**
     * Replace methods with the transformer and retain original methods with the given names, with the chosen renamer.
     *
     * @param classBytesLoader where to find this class
     * @param target full name of class, using / for packages and $ for inner classes
     * @param nameTransformer renamer to apply to keep methods original
     * @param methodNames names of methods to keep, renamed with nameTransformer
     */
    public static AgentBuilder.Transformer replaceMethodAndKeepOriginal(final ClassBytesLoader classBytesLoader,
                                                                        final String target,
                                                                        final NameAndAccess.NameTransformer nameTransformer,
                                                                        final String... methodNames) {
        // First renames each existing method with nameTransformer, then adds methods under the
        // original names from target. The original code stays reachable under the new name.
        return new AccessChangingTransformer(
                classBytesLoader, Collections.emptyList(), NameAndAccess.convert(nameTransformer, methodNames))
                .andThen(new ItemAddingTransformer(classBytesLoader, Collections.emptyList(), NameAndAccess.convert(methodNames), target));
    }

    /**
     * Works together with a redirect call method defined and included with the agent.
     * Use this to make the redirect static, with the argument list being the same, plus the callee at the start instead of this.
     * <p>
     * Example in Scala:
     * <pre>{@code
     * class ChangeXToYModels {
     *   static def redirectGetX(target: Object, x: Int): Int = 0
     * }
     *
     * new CallChangingTransformer("dispatch(Ljava/lang/String;)I",
     *             "Model", "getX", INVOKEVIRTUAL, "com/example/ChangeXToYModels", "redirectGetX");
     *  }</pre>
     * The flags must be INVOKEDYNAMIC, INVOKEINTERFACE, INVOKESPECIAL, INVOKESTATIC, INVOKEVIRTUAL.
     *
     * @param clazz       full name of class, using / for packages and $ for inner classes
     * @param mutator     full signature of method that will be changed, e.g. apply(I)I
     * @param callOwner   owner of method that will be changed
     * @param callName    name and descriptor for method that will be changed
     * @param argIndices  indices of method parameters, e.g. if you wanted to use the first and second args: Array(1, 2).
     *                    Note that if it's not a static mutator, then the 0 index is the this argument, so start from 1.
     * @param newCallType owner (class name) of method to be called
     * @param newCall     method signature of method to be called, with argIndices, passing the callee as the first param
     *                    then the rest of the params from argIndices (if any).
     */
    public static AgentBuilder.Transformer redirectCallStatically(final ClassBytesLoader classBytesLoader, final String clazz,
                                                                  final String mutator, final String callOwner, final String callName, final int[] argIndices,
                                                                  final String newCallType, final String newCall) {
        return new CodeInsertingTransformer(
                classBytesLoader,
                mutator,
                new CodeInsertingTransformer.BeforeCallAddingInsertionPoint(callOwner, callName, mv -> {
                    // These loads are inserted before the redirected call. ALOAD requires each
                    // index to refer to a reference-typed local.
                    final int len = argIndices.length;
                    for (int i = 0; i < len; i++) {
                        mv.visitVarInsn(Opcodes.ALOAD, argIndices[i]);
                    }
                }),
                clazz,
                mutator)
                .andThen(new CallChangingTransformer(mutator, callOwner, callName, Opcodes.INVOKESTATIC, newCallType, newCall));
    }
}
