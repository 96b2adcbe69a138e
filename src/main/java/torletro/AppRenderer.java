/*
 * Looks up localized strings in the ApplicationResources bundle for the default locale and falls
 * back to the key itself when the key is missing. The constructor stores itself in the static
 * instance, so it must run before any caller uses AppRenderer.instance.
 */
package torletro;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class AppRenderer
{
 private ResourceBundle messages;
 public static AppRenderer instance; 
 public AppRenderer()
 {
  Locale location=Locale.getDefault();  
  messages=ResourceBundle.getBundle("ApplicationResources",location);
  instance=this;
  }
 public String render(String messageToRender)
 {
  String msg;
  try
  {
   msg=messages.getString(messageToRender);
   }
  catch(MissingResourceException ex)
  {
   msg=messageToRender;
   }
  catch(NullPointerException ex)
  {
   // A null key makes getString throw NullPointerException, which yields an empty string here.
   msg="";
   }
 return msg;
 }
 public String render(String messageToRender,String add)
 {
  String msg;
  try
  {
   msg=messages.getString(messageToRender);
   }
  catch(MissingResourceException ex)
  {
   msg=messageToRender;
   }
  catch(NullPointerException ex)
  {
   msg="";
   }
  return msg+" "+add;
  }
}
