/*
 * Reads a SOAP request or response from a file and passes it, with key store and trust store
 * settings from the command line, to LIB_CRYPTO's signing or checking procedure. It then prints
 * the text the procedure returns. The first argument and the argument count choose the procedure.
 * initialize is called on the new LIB_CRYPTO before either procedure. A CoreRuntimeException goes
 * to standard error with exit code 1, and wrong arguments print the usage and exit with code 2.
 */
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import ru.fentetec.platform.business.app.declare.LIB_CRYPTO;
import ru.fentetec.platform.core.runtime.exception.CoreRuntimeException;
import ru.fentetec.platform.core.runtime.type.Clob;
import ru.fentetec.platform.core.runtime.type.Varchar2;

/**
 * Does the host platform's part: loads LIB_CRYPTO and calls SECURESOAP or UNSECURESOAP.
 *
 * secure &lt;keyFileType&gt; &lt;keyFile&gt; &lt;keyStorePassword&gt; &lt;keyAlias&gt; &lt;keyPassword&gt; &lt;storeFile&gt; &lt;storePassword&gt; &lt;requestFile&gt;
 * unsecure &lt;storeFile&gt; &lt;storePassword&gt; &lt;responseFile&gt;
 */
public class LibCryptoExample {

    public static void main(String[] args) throws IOException {
        LIB_CRYPTO lib = new LIB_CRYPTO();
        lib.initialize();
        try {
            Clob result;
            // Both the count and the mode must match; for example, "secure" with only 8 arguments
            // falls through to the usage branch.
            if (args.length == 9 && "secure".equals(args[0])) {
                // Arguments 1 to 7 pass in order as the seven string parameters; the eighth
                // argument is a path, and its file content is passed instead.
                result = lib.SECURESOAP(new Varchar2(args[1]), new Varchar2(args[2]), new Varchar2(args[3]),
                        new Varchar2(args[4]), new Varchar2(args[5]), new Varchar2(args[6]), new Varchar2(args[7]),
                        new Clob(read(args[8])));
            } else if (args.length == 4 && "unsecure".equals(args[0])) {
                result = lib.UNSECURESOAP(new Varchar2(args[1]), new Varchar2(args[2]), new Clob(read(args[3])));
            } else {
                System.err.println("Usage: secure <keyFileType> <keyFile> <keyStorePassword> <keyAlias> <keyPassword>"
                        + " <storeFile> <storePassword> <requestFile>"
                        + " | unsecure <storeFile> <storePassword> <responseFile>");
                System.exit(2);
                // This return lets the compiler see result as definitely assigned before it is
                // printed below.
                return;
            }
            System.out.println(result.getValue());
        } catch (CoreRuntimeException e) {
            // Only CoreRuntimeException is caught here, so an IOException from read leaves main
            // uncaught.
            System.err.println(e.getMessage());
            System.exit(1);
        }
    }

    /**
     * Decodes the whole file as UTF-8 and throws IOException if it can't be read.
     */
    private static String read(String file) throws IOException {
        return new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
    }
}
