/*
 * Writes a fixed example body straight into the servlet response with UTF-8 and the given
 * Content-Type; a write failure comes back as an unchecked RuntimeException.
 */
package pro.drarinia.axenapi.web.api;

import jakarta.servlet.http.HttpServletResponse;
import org.springframework.web.context.request.NativeWebRequest;

import java.io.IOException;

public class ApiUtil {

    public static void setExampleResponse(NativeWebRequest req, String contentType, String example) {
        try {
            HttpServletResponse res = req.getNativeResponse(HttpServletResponse.class);
            // The encoding is set before getWriter, because the writer's charset is fixed once the
            // writer is obtained.
            res.setCharacterEncoding("UTF-8");
            res.addHeader("Content-Type", contentType);
            res.getWriter().print(example);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
