package cinnamon.shaded.dynamic;

import cinnamon.shaded.datastructure.Lists;
import cinnamon.shaded.datastructure.Pair;
import cinnamon.shaded.datastructure.Streams;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

/**
 * Provides utility methods for dynamically creating class instances and calling static methods using reflection.
 */
public final class Reflective {

  /**
   * Attempt to create a class instance using each combination of the provided arguments. Returns the first successfully
   * created instance. Arguments are provided in descending sized combinations to prefer using the longest array of
   * arguments possible if present.
   */
  public static <T> Optional<T> createFirstInstance(String className, ClassLoader classLoader,
                                                    List<Pair<Class<?>, Object>> arguments,
                                                    Consumer<String> logger) {
    logger.accept(String.format("Creating class [%s] using first matching constructor", className));
    // Combinations keep argument order and are tried largest first. findFirst stops at the first
    // constructed instance, and n arguments can lead to up to 2^n attempts.
    return Lists.allCombinations(arguments)
        .flatMap(combination -> Streams.maybe(Reflective.<T>createInstance(className, classLoader, combination, logger)))
        .findFirst();
  }

  /**
   * For the provided arguments, attempt to dynamically create an instance of the provided class using the exact
   * arguments provided.
   */
  public static <T> Optional<T> createInstance(String className,
                                               ClassLoader classLoader,
                                               List<Pair<Class<?>, Object>> arguments,
                                               Consumer<String> logger) {
    try {
      // The class is not initialized by this lookup. Static initializers run once an instance is
      // created.
      Class<?> clazz = Class.forName(className, false, classLoader);
      Class<?>[] argumentTypes = arguments.stream().map(pair -> pair.v1).toArray(Class<?>[]::new);

      logger.accept(String.format("Trying to create class [%s] with arguments %s", className,
          Arrays.toString(argumentTypes)));
      // getConstructor needs the exact public parameter types. A subtype given as v1 does not
      // match a constructor declared with its supertype.
      Object instance = clazz
          .getConstructor(argumentTypes)
          .newInstance(arguments.stream().map(pair -> pair.v2).toArray());
      logger.accept(String.format("Created class [%s] with arguments %s", className,
          Arrays.toString(argumentTypes)));
      @SuppressWarnings("unchecked")
      T typedResult = (T) instance;

      return Optional.of(typedResult);
    } catch (Exception ex) {
      logger.accept(String.format("Could not create [%s] with given arguments due to: %s", className, ex));
    }
    return Optional.empty();
  }

  /**
   * Call the first static method found matching the provided arguments. Arguments are provided in descending sized
   * combinations to prefer using the longest array of arguments possible if present.
   */
  public static <T> Optional<T> callFirstStaticMethod(ClassLoader classLoader, String classPath, String methodName,
                                                      List<Pair<Class<?>, Object>> arguments, Class<T> resultType,
                                                      Consumer<String> logger)
      throws Throwable {
    logger.accept(String.format("Calling first static method [%s.%s] found matching arguments", classPath, methodName));
    return Lists.allCombinations(arguments)
        .flatMap(Streams.Exceptional.function(combination -> Streams.maybe(callStaticMethod(classLoader, classPath,
            methodName, combination, resultType, logger))))
        .findFirst();
  }

  /**
   * Call the static method provided using the exact arguments provided. Ensures the provided return type is
   * compatible with the return type of the static method.
   */
  public static <T> Optional<T> callStaticMethod(ClassLoader classLoader,
                                                 String classPath,
                                                 String methodName,
                                                 List<Pair<Class<?>, Object>> arguments,
                                                 Class<T> resultType,
                                                 Consumer<String> logger)
      throws Throwable {
    try {
      Class<?> clazz = Class.forName(classPath, false, classLoader);
      Class<?>[] argumentTypes = arguments.stream().map(pair -> pair.v1).toArray(Class<?>[]::new);
      Object[] argumentValues = arguments.stream().map(pair -> pair.v2).toArray();

      logger.accept(String.format("Trying to call static method [%s.%s] with arguments %s", classPath,
          methodName, Arrays.toString(argumentTypes)));
      // getMethod finds only public methods, inherited ones included. An instance method fails in
      // invoke with a null target, and that failure is logged and gives empty.
      Method methodToCall = clazz.getMethod(methodName, argumentTypes);
      methodToCall.setAccessible(true);
      Class<?> returnType = methodToCall.getReturnType();
      // The mismatch is thrown as NoSuchMethodException so the catch below logs it and returns
      // empty. A primitive int return does not pass for Integer.class.
      if(!resultType.isAssignableFrom(returnType)) {
        throw new NoSuchMethodException(String.format("Method [%s.%s] has incompatible return type %s",
            clazz.getSimpleName(), methodToCall.getName(), returnType.getSimpleName()));
      }
      Object invocationResult = methodToCall.invoke(null, argumentValues);
      logger.accept(String.format("Called static method [%s.%s] with arguments %s", classPath,
          methodName, Arrays.toString(argumentTypes)));

      @SuppressWarnings("unchecked")
      T typedInvocationResult = (T) invocationResult;
      return Optional.of(typedInvocationResult);
    } catch (InvocationTargetException targetException) {
      Throwable cause = targetException.getCause();
      logger.accept(String.format("Calling static method [%s.%s] threw an exception: %s",
          classPath, methodName, cause));
      throw cause;
    } catch (Exception ex) {
      logger.accept(String.format("Could not call static method [%s.%s] with given arguments due to: %s",
          classPath, methodName, ex));
    }
    return Optional.empty();
  }
}
