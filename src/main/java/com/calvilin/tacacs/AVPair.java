package com.calvilin.tacacs;

/** 
 * An AVPair represents a single argument that is passed to an authentication, authorization, or accounting function.
 * The object is more easily created by giving the full argument string in the constuctor, rather then submitting
 * the pieces.  
 */
public class AVPair {

   ///  The name of the argument
   private String name;

   ///  If the argument is mandatory '=' , if optional '*'
   private String separator;

   ///  The actual argument
   private String value;


   /** 
    * Create an AVPair by submitting the full AVPair string as follows
    *  "mandatory_name = value", or "optional_name * value".
    *  If the separator is not one of the above two, an Exception is thrown.
    * @param nameValue The argument to be added.
    */
   public AVPair(String nameValue) throws TACACSException  {
      // The first '=' or '*' is the separator, so "a*b=c" gives the name "a", the separator "*"
      // and the value "b=c".
      int sep = nameValue.indexOf('=');
      int opt = nameValue.indexOf('*');
      if (sep < 0 || (opt >= 0 && opt < sep)) {
         sep = opt;
      }
      if (sep < 0) {
         throw new TACACSException("Failed to parse the attribute '" + nameValue
                                   + "' - missing separator of '*' or '='.");
      }
      // The name and value are trimmed, so "cmd = oink" gives "cmd", "=" and "oink".
      name = nameValue.substring(0, sep).trim();
      separator = nameValue.substring(sep,sep+1);
      // A trailing separator is allowed, so "a=" gives the value "" rather than an exception.
      if (nameValue.length() > sep+1) {
         value = nameValue.substring(sep + 1).trim();
      }
      else {
         value = "";
      }
   }


   /** 
    * Create an AVPair by submitting the fields separated as follows. 
    * @param name The Name of this attribute.
    * @param sep If the argument is mandatory "=", if optional "*".
    * @param value The actual argument.
    */
   public AVPair(String name, String sep, String value)  {
      this.name = name;
      this.separator = sep;
      this.value = value;
   }

   /**
    * Get the name of this argument.
    */
   public String getName() {
      return name;
   }

   public void setName(String name) {
      this.name = name;
   }

   /**
    * Get the seperator of this argument.
    */
   public String getSeparator() {
      return separator;
   }

   public void setSeparator(String separator) {
      this.separator = separator;
   }

   /**
    * Get the value of this argument.
    */
   public String getValue() {
      return value;
   }

   public void setValue(String value) {
      this.value = value;
   }

   public String getAVPair() {
      // Name, separator and value are joined with no spaces, so a pair parsed from "cmd = oink" is
      // written back as "cmd=oink".
      return name + separator + value;
   }



   /**
    * Two AV Pair is equal if they have the same field name.
    * @return true if this AVPair has the same name as the passed object.
    */
   public boolean equals(Object o) {
      // Only the names are compared, and the argument is cast without a check, so it must be a
      // non-null AVPair.
      return (((AVPair)o).getName().equals(getName()));
   }

   /**
    * Return the string ouput of this object. It is in the format of name+separator+value.  
    * For example, cmd=oink
    * 
    * @return The string representation of this argument
    */
   public String toString()  {
      return(getAVPair());
   }

   /**
    * Parses sample strings. On an exception it prints the trace and exits with status 0.
    */
   public static void main(String[] args) {
      try {
         new AVPair("cmd=oink");
         new AVPair("a=b");
         new AVPair("a*b");
         new AVPair("a=b");
         new AVPair("abcdefg=");
         new AVPair("a=");
         new AVPair("a*");
      }
      catch (Exception e) {
         e.printStackTrace();
         System.exit(0);
      }
   }
}
