/**
 * Declares an empty public class with no members or behavior.
 */
public class Giphy {}
