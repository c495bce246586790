/*
 * Parses a pointcut string of three or five space-separated tokens (visibility, class pattern,
 * method pattern, and optionally a type and a handler keyword) into compiled regexes and a handler
 * class name. parseList builds one pointcut per non-blank entry, first turning dots into slashes
 * so class patterns are in the slash-separated JVM internal form. Weavers then read the visibility
 * helpers and the regex getters to decide what to instrument. classMatches tries an exact name
 * before the regex.
 */
package org.brilalio.probe.weave.aop;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.brilalio.probe.util.Checker;

/**
 * Simple AOP point-cut definition parser.
 */
public class AopPoincut {
  
  // ---
  
  public enum Visibility {

    ANY       ("*"),
    PUBLIC    ("public"),
    PROTECTED ("protected"),
    PRIVATE   ("private");
    
    private final String keyword;

    private Visibility(String keyword) {
      this.keyword = keyword;
    }
    
    /**
     * Returns null for an unknown keyword, and the constructor checks for that null. Matching is
     * exact and case-sensitive.
     */
    public static Visibility fromKeyword(String keyword) {
      for (Visibility visibility : Visibility.values()) {
        if (visibility.keyword.equals(keyword)) return visibility;
      }
      return null;
    }
    
  }
  
  // ---

  private final Visibility  visibility;         // Pointcut MUST specify access modifier, uses "*" to match all
  
  private final String      className;          // Original class name part, may contain wildcard "*"
  private final Pattern     classRegex;         // Class name converted to regex pattern
  
  private final String      methodName;         // Method name, may contain wildcard "*"
  private final Pattern     methodRegex;        // Method name converted to regex pattern
  
  private final String      type;               // Instrumentation point type, use constant Aop.AOP for original behavior
  private final String      handler;            // Event handler
 
  public AopPoincut(String pattern) {
    
    // The split is on a single space, so two spaces in a row give an empty token and change the
    // count. Tokens must be separated by exactly one space, and only three or five tokens pass.
    String[] pointcut = pattern.trim().split(" ");
    if (pointcut.length != 3 && pointcut.length != 5) {
      throw new IllegalArgumentException("pattern is invalid (" + pattern + ")");
    }
    
    String access = pointcut[0].trim();
    this.visibility = Visibility.fromKeyword(access);
    Checker.checkArgument(null != visibility, "invalid visibility " + access);
    
    this.className = pointcut[1].trim();
    String regex = className.replace(".", "\\.").replace("*", ".*");
    this.classRegex = Pattern.compile(regex);
    
    this.methodName = pointcut[2].trim();
    // Only '*' is translated here, and matching uses the whole name. For example, get* becomes
    // get.*, which matches getName but not doGet.
    this.methodRegex = Pattern.compile(methodName.replace("*", ".*"));
    
    // Optionals
    
    this.type = pointcut.length == 5 ? pointcut[3] : Aop.AOP;
    // With three tokens, the type falls back to AOP and the handler to the BaseEventHandler class
    // name. With five, the type token is used verbatim.
    this.handler = pointcut.length == 5 ? parseHandler(pointcut[4]) : Aop.AOP_TX_HANDLER;
    
  }
  
  public static List<AopPoincut> parseList(List<String> list) {
    ArrayList<AopPoincut> result = new ArrayList<AopPoincut>();
    for (String aop : list) {
      // Dots become slashes across the whole entry, so com.foo.Bar turns into com/foo/Bar. Entries
      // that are blank after trimming are skipped.
      String value = aop.trim().replaceAll("\\.", "/");
      if (value.length() > 0) {
        result.add(new AopPoincut(value));
      }
    }
    return result;
  }
  
  // ---
  
  private static String parseHandler(String s) {
    
    // Maps the keywords tx, layer and all to handler class names. Any other value, including one
    // in a different case, throws.
    if ("tx".equals(s)) {
      return Aop.AOP_TX_HANDLER;
    }
    
    if ("layer".equals(s)) {
      return Aop.AOP_LAYER_HANDLER;
    }
    
    if ("all".equals(s)) {
      return Aop.AOP_ALL_HANDLER;
    }
    
    throw new IllegalArgumentException("invalid value, expected tx|layer|all, got " + s); 
  }
  
  // ---
  
  public String getType() {
    return type;
  }
  
  public String getHandler() {
    return handler;
  }
  
  // ---
  
  public Visibility getVisibility() {
    return visibility;
  }
  
  /**
   * ANY counts as every visibility, so this method and the two after it all return true for a '*'
   * pointcut.
   */
  public boolean isPublic() {
    return visibility == Visibility.ANY || visibility == Visibility.PUBLIC;
  }
  
  public boolean isProtected() {
    return visibility == Visibility.ANY || visibility == Visibility.PROTECTED;
  }
  
  public boolean isPrivate() {
    return visibility == Visibility.ANY || visibility == Visibility.PRIVATE;
  }
  
  // ---
  
  public String getClassName() {
    return className;
  }
  
  public Pattern getClassRegex() {
    return classRegex;
  }
  
  public boolean classMatches(String className) {
    return this.className.equals(className) || classRegex.matcher(className).matches();
  }
  
  // ---
  
  public String getMethodName() {
    return methodName;
  }
  
  public Pattern getMethodRegex() {
    return methodRegex;
  }
  
  // ---

  @Override
  public String toString() {
    return "AopPoincut [visibility=" + visibility + ", className=" + className + ", classRegex=" + classRegex
        + ", methodName=" + methodName + ", methodRegex=" + methodRegex + "]";
  }
      
}
