// Stand-in for the Fabric loader's mixin application (the loader is not served by any registry, and without it no class is
// rewritten): the stand-in game's target methods call head()/ret(), which run the mod's @Inject handlers there.
package net.fabricmc.loader.launch;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.MethodNode;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Each mixin gets one instance of its own (a plain subclass where it is abstract). Its @Shadow fields are
 * copied from the target before a handler runs and back after; a handler that tests {@code this} against
 * its target sees that instance, not the target.
 */
public final class Mixins {
    private record Hook(Object mixin, Method handler, boolean atReturn, List<Field> shadows) {}

    private static final Map<String, List<Hook>> HOOKS = new HashMap<>();

    private Mixins() {}

    /**
     * Reads a mixin config from the classpath and hooks the client mixins it lists. Some of Mixin's
     * annotations are kept in the class files only, so all are read from there.
     */
    static void load(String config) throws Exception {
        JsonObject o;
        try (Reader r = new InputStreamReader(Mixins.class.getClassLoader().getResourceAsStream(config), StandardCharsets.UTF_8)) {
            o = JsonParser.parseReader(r).getAsJsonObject();
        }
        for (JsonElement e : o.getAsJsonArray("client")) {
            Class<?> c = Class.forName(o.get("package").getAsString() + "." + e.getAsString());
            ClassNode cn = new ClassNode();
            try (InputStream in = c.getClassLoader().getResourceAsStream(Type.getInternalName(c) + ".class")) {
                new ClassReader(in).accept(cn, ClassReader.SKIP_CODE);
            }
            List<Field> shadows = new ArrayList<>();
            for (FieldNode f : cn.fields) if (annotation(f.visibleAnnotations, f.invisibleAnnotations, Shadow.class) != null) shadows.add(c.getDeclaredField(f.name));
            Object mixin = instance(c);
            for (MethodNode mn : cn.methods) {
                AnnotationNode in = annotation(mn.visibleAnnotations, mn.invisibleAnnotations, Inject.class);
                if (in == null) continue;
                Method m = null;
                for (Method x : c.getDeclaredMethods()) if (x.getName().equals(mn.name) && Type.getMethodDescriptor(x).equals(mn.desc)) m = x;
                m.setAccessible(true);
                boolean atReturn = "RETURN".equals(value((AnnotationNode) ((List<?>) value(in, "at")).get(0), "value"));
                for (Object target : (List<?>) value(annotation(cn.visibleAnnotations, cn.invisibleAnnotations, Mixin.class), "value"))
                    for (Object name : (List<?>) value(in, "method"))
                        HOOKS.computeIfAbsent(((Type) target).getClassName() + "#" + name, k -> new ArrayList<>())
                                .add(new Hook(mixin, m, atReturn, shadows));
            }
        }
    }

    private static AnnotationNode annotation(List<AnnotationNode> visible, List<AnnotationNode> invisible, Class<?> type) {
        for (List<AnnotationNode> all : List.of(visible == null ? List.<AnnotationNode>of() : visible, invisible == null ? List.<AnnotationNode>of() : invisible))
            for (AnnotationNode a : all) if (a.desc.equals(Type.getDescriptor(type))) return a;
        return null;
    }

    private static Object value(AnnotationNode a, String key) {
        for (int i = 0; i < a.values.size(); i += 2) if (a.values.get(i).equals(key)) return a.values.get(i + 1);
        return null;
    }

    private static Object instance(Class<?> c) throws Exception {
        if (!java.lang.reflect.Modifier.isAbstract(c.getModifiers())) {
            var k = c.getDeclaredConstructor();
            k.setAccessible(true);
            return k.newInstance();
        }
        String sup = Type.getInternalName(c);
        ClassWriter cw = new ClassWriter(0);
        cw.visit(Opcodes.V17, Opcodes.ACC_PUBLIC, sup + "$Applied", null, sup, null);
        MethodVisitor mv = cw.visitMethod(Opcodes.ACC_PUBLIC, "<init>", "()V", null, null);
        mv.visitCode();
        mv.visitVarInsn(Opcodes.ALOAD, 0);
        mv.visitMethodInsn(Opcodes.INVOKESPECIAL, sup, "<init>", "()V", false);
        mv.visitInsn(Opcodes.RETURN);
        mv.visitMaxs(1, 1);
        mv.visitEnd();
        cw.visitEnd();
        return MethodHandles.privateLookupIn(c, MethodHandles.lookup()).defineClass(cw.toByteArray()).getDeclaredConstructor().newInstance();
    }

    /** At the head of {@code method}: runs its handlers in order; true when one cancelled the call. */
    public static boolean head(Object target, String method, Object... args) {
        CallbackInfo ci = new CallbackInfo(method, true);
        for (Hook h : hooks(target, method)) if (!h.atReturn()) run(h, target, ci, args);
        return ci.isCancelled();
    }

    /** At the return of {@code method}: runs its handlers with the value; returns the value they leave. */
    public static <T> T ret(Object target, String method, T value, Object... args) {
        CallbackInfoReturnable<T> ci = new CallbackInfoReturnable<>(method, true, value);
        for (Hook h : hooks(target, method)) if (h.atReturn()) run(h, target, ci, args);
        return ci.getReturnValue();
    }

    private static List<Hook> hooks(Object target, String method) {
        return HOOKS.getOrDefault(target.getClass().getName() + "#" + method, List.of());
    }

    private static void run(Hook h, Object target, CallbackInfo ci, Object[] args) {
        try {
            copy(h.shadows(), target, h.mixin(), true);
            Object[] all = new Object[h.handler().getParameterCount()];
            // A handler may leave out the target's arguments and take only the callback.
            if (all.length > 1) System.arraycopy(args, 0, all, 0, all.length - 1);
            all[all.length - 1] = ci;
            h.handler().invoke(h.mixin(), all);
            copy(h.shadows(), target, h.mixin(), false);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void copy(List<Field> shadows, Object target, Object mixin, boolean in) throws ReflectiveOperationException {
        for (Field f : shadows) {
            Field t = target.getClass().getDeclaredField(f.getName());
            t.setAccessible(true);
            f.setAccessible(true);
            if (in) f.set(mixin, t.get(target));
            else t.set(target, f.get(mixin));
        }
    }
}
