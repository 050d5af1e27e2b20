/*
 * Checks how source locations are resolved for exceptions and classes. ExceptionSourceCodeFactory
 * finds the user throwable inside a library wrapper, EventFieldsFactory turns it into event fields
 * with a source link and stack frames, and SourceCodeUtils maps class names to source paths and
 * MAIN or TEST types.
 */
package com.pelbedor.scope.tracing.utils.sourcecode;

import static org.junit.jupiter.api.Assertions.*;

import com.pelbedor.scope.tracing.events.EventFieldsFactory;
import com.pelbedor.scope.tracing.events.exception.ThrowableEvent;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import org.junit.jupiter.api.Test;

class ExceptionSourceCodeFactoryTest {

    /**
     * Path of this file relative to the project root; a source link is this path, a colon and a
     * line number.
     */
    static final String PATH = "src/test/java/com/pelbedor/scope/tracing/utils/sourcecode/ExceptionSourceCodeFactoryTest.java";

    /**
     * A nested class whose source lies in this file: its binary name ends in $Inner, but its
     * source path is PATH.
     */
    static class Inner {
        static void fail() {
            throw new IllegalStateException();
        }
    }

    @Test
    void pointsAtTheUserThrowableInsideALibraryWrapper() {
        // made on a pool thread: no frame of the wrapper has source
        CompletionException wrapper = assertThrows(CompletionException.class, () -> CompletableFuture.runAsync(Inner::fail).join());
        ExceptionSourceCodeFrame frame = ExceptionSourceCodeFactory.INSTANCE.createFrame(wrapper);
        // The cause, not the wrapper, is taken as the user throwable.
        assertSame(wrapper.getCause(), frame.getUserThrowable());
        // The line is read from the thrown exception, so the test does not depend on where fail
        // sits in this file.
        int line = wrapper.getCause().getStackTrace()[0].getLineNumber();

        Map<String, Object> fields = EventFieldsFactory.INSTANCE.createFields(ThrowableEvent.newBuilder()
                .withThrowable(frame.getUserThrowable()).withSource(frame.getSourceCodeFrame().getLinkPath()).build());
        assertEquals(PATH + ":" + line, fields.get("source"));
        List<Map<String, Object>> frames = (List) ((Map) ((Map) fields.get("exception")).get("stacktrace")).get("frames");
        assertEquals(PATH, frames.get(0).get("file"));
        assertEquals(line, frames.get(0).get("line"));
        // The last frame belongs to a library class, so it has no file or line, but it still
        // carries a java entry.
        Map<String, Object> libraryFrame = frames.get(frames.size() - 1);
        assertNull(libraryFrame.get("file"));
        assertNull(libraryFrame.get("line"));
        assertNotNull(libraryFrame.get("java"));
    }

    @Test
    void resolvesMainTestAndInnerClassesAndMethodLines() {
        SourceCode main = SourceCodeUtils.INSTANCE.get("com.pelbedor.scope.ScopeAgent");
        // A class under src/main/java maps to its path there and to type MAIN.
        assertEquals("src/main/java/com/pelbedor/scope/ScopeAgent.java", main.getSourceFilePath());
        assertEquals(SourceCodeType.MAIN, main.getSourceCodeType());

        SourceCode inner = SourceCodeUtils.INSTANCE.get(Inner.class.getName());
        assertEquals(PATH, inner.getSourceFilePath());
        assertEquals(SourceCodeType.TEST, inner.getSourceCodeType());
        // The class file path keeps the binary name with $Inner, while the source path is that of
        // the enclosing file.
        assertTrue(inner.getClassFilePath().endsWith("ExceptionSourceCodeFactoryTest$Inner.class"));

        int line = assertThrows(IllegalStateException.class, Inner::fail).getStackTrace()[0].getLineNumber();
        // A frame built from only the class and method name resolves to the line of fail's body,
        // the same line as the thrown exception.
        assertEquals(PATH + ":" + line, SourceCodeFrameFactory.INSTANCE.createFrame(Inner.class.getName(), "fail").getLinkPath());
    }
}
