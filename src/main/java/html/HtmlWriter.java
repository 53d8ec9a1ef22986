package html;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;

import org.json.JSONObject;

/**
 * Writes text as one JavaScript string literal, escaped so that quotes, backslashes, line breaks and
 * "</" stay inside it. Text written to a StringWriter that already holds a literal is joined to it
 * with "+", so several writes stay one argument.
 */
public final class HtmlWriter {
   public final Writer out;

   public HtmlWriter(Writer out) {
      this.out = out;
   }

   public final void write(String text) throws IOException {
      // Only a StringWriter can be inspected. With any other Writer, each write adds a separate
      // literal with no joining "+".
      if (this.out instanceof StringWriter && ((StringWriter)this.out).getBuffer().length() > 0) {
         this.out.write("+");
      }
      // The literal is in double quotes, so the text inside it keeps its exact characters.
      this.out.write(JSONObject.quote(text));
   }
}
