package com.example.bluetoothtest

import android.graphics.SurfaceTexture
import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLExt
import android.opengl.EGLSurface
import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.os.Handler
import android.view.Surface
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

/**
 * Scales camera frames on the GPU: the camera draws into the [create]d Surface at
 * [captureWidth] x [captureHeight]; each frame is cropped to the attached output's aspect
 * (GpuScaleMath) and drawn into the output Surface (the encoder's input), with the camera
 * timestamp. Every method except [probe] runs on the GL thread handed to [create].
 */
internal class GpuFrameRenderer(
    private val captureWidth: Int,
    private val captureHeight: Int,
) {
    /** The outcome of one [drawFrame]. */
    enum class Draw { NO_OUTPUT, DRAWN, OUTPUT_LOST }

    /** Time to submit one frame's draw and swap. */
    val drawStats = RollingLatencyStats()

    /** Time for the GPU to finish a frame, sampled every [FINISH_SAMPLE_EVERY] frames. */
    val finishStats = RollingLatencyStats()

    @Volatile
    var framesDrawn = 0L
        private set

    /** Camera frames consumed while no output was attached. */
    @Volatile
    var framesWithoutEncoder = 0L
        private set

    private var display: EGLDisplay = EGL14.EGL_NO_DISPLAY
    private var context: EGLContext = EGL14.EGL_NO_CONTEXT
    private var config: EGLConfig? = null
    // Keeps the context current while no output is attached, so updateTexImage can run.
    private var pbuffer: EGLSurface = EGL14.EGL_NO_SURFACE
    private var output: EGLSurface = EGL14.EGL_NO_SURFACE
    private var outputWidth = 0
    private var outputHeight = 0
    @Volatile
    private var crop: GpuScaleMath.CropRect? = null
    private var program = 0
    private var texture = 0
    private var cameraTexture: SurfaceTexture? = null
    private var cameraSurface: Surface? = null
    private val transform = FloatArray(16)
    private val quad: FloatBuffer = floatBuffer(
        // x, y, s, t for a triangle strip covering the viewport.
        -1f, -1f, 0f, 0f,
        1f, -1f, 1f, 0f,
        -1f, 1f, 0f, 1f,
        1f, 1f, 1f, 1f,
    )

    /** Sets up EGL, the shader and the camera's SurfaceTexture; [onFrame] runs on [handler] per frame. */
    fun create(handler: Handler, onFrame: () -> Unit): Surface {
        display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
        val version = IntArray(2)
        check(EGL14.eglInitialize(display, version, 0, version, 1)) { "eglInitialize failed" }
        val chosen = chooseConfig(display) ?: error("No EGL config for recordable GLES2")
        config = chosen
        context = EGL14.eglCreateContext(
            display, chosen, EGL14.EGL_NO_CONTEXT,
            intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE), 0,
        )
        check(context != EGL14.EGL_NO_CONTEXT) { "eglCreateContext failed: ${EGL14.eglGetError()}" }
        pbuffer = EGL14.eglCreatePbufferSurface(
            display, chosen, intArrayOf(EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE), 0,
        )
        makeCurrent(pbuffer)
        program = buildProgram()
        val ids = IntArray(1)
        GLES20.glGenTextures(1, ids, 0)
        texture = ids[0]
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture)
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
        val st = SurfaceTexture(texture).apply {
            setDefaultBufferSize(captureWidth, captureHeight)
            setOnFrameAvailableListener({ onFrame() }, handler)
        }
        cameraTexture = st
        return Surface(st).also { cameraSurface = it }
    }

    /** Draws into [surface] from now on, at [width] x [height]. */
    fun attach(surface: Surface, width: Int, height: Int) {
        detach()
        output = EGL14.eglCreateWindowSurface(display, config, surface, intArrayOf(EGL14.EGL_NONE), 0)
        check(output != EGL14.EGL_NO_SURFACE) { "eglCreateWindowSurface failed: ${EGL14.eglGetError()}" }
        outputWidth = width
        outputHeight = height
        crop = GpuScaleMath.cropFor(captureWidth, captureHeight, width, height)
    }

    /** Stops drawing to the output; camera frames are then consumed and dropped. */
    fun detach() {
        if (output != EGL14.EGL_NO_SURFACE) {
            makeCurrent(pbuffer)
            EGL14.eglDestroySurface(display, output)
            output = EGL14.EGL_NO_SURFACE
        }
        crop = null
    }

    /** The crop of the attached output; null while none is attached. */
    fun currentCrop(): GpuScaleMath.CropRect? = crop

    /** Takes the newest camera frame and draws it to the output. */
    fun drawFrame(): Draw {
        val st = cameraTexture ?: return Draw.NO_OUTPUT
        val target = output
        makeCurrent(if (target != EGL14.EGL_NO_SURFACE) target else pbuffer)
        // The frame is always latched, so the camera never stalls on a full queue.
        st.updateTexImage()
        val activeCrop = crop
        if (target == EGL14.EGL_NO_SURFACE || activeCrop == null) {
            framesWithoutEncoder++
            return Draw.NO_OUTPUT
        }
        val startedNs = System.nanoTime()
        st.getTransformMatrix(transform)
        GLES20.glViewport(0, 0, outputWidth, outputHeight)
        GLES20.glUseProgram(program)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture)
        GLES20.glUniformMatrix4fv(
            GLES20.glGetUniformLocation(program, "uTexMatrix"), 1, false,
            GpuScaleMath.textureMatrix(transform, activeCrop), 0,
        )
        val (tapX, tapY) = GpuScaleMath.tapOffset(activeCrop, captureWidth, outputWidth, outputHeight)
        GLES20.glUniform2f(GLES20.glGetUniformLocation(program, "uTap"), tapX, tapY)
        val position = GLES20.glGetAttribLocation(program, "aPosition")
        val texCoord = GLES20.glGetAttribLocation(program, "aTexCoord")
        quad.position(0)
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 16, quad)
        GLES20.glEnableVertexAttribArray(position)
        quad.position(2)
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 16, quad)
        GLES20.glEnableVertexAttribArray(texCoord)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        if (framesDrawn % FINISH_SAMPLE_EVERY == 0L) {
            val finishStartedNs = System.nanoTime()
            GLES20.glFinish()
            finishStats.recordNanos(System.nanoTime() - finishStartedNs)
        }
        // The encoder stamps its output with this time, so it must be the camera's.
        EGLExt.eglPresentationTimeANDROID(display, target, st.timestamp)
        if (!EGL14.eglSwapBuffers(display, target)) {
            val error = EGL14.eglGetError()
            if (error == EGL14.EGL_BAD_SURFACE || error == EGL14.EGL_BAD_NATIVE_WINDOW) return Draw.OUTPUT_LOST
            error("eglSwapBuffers failed: $error")
        }
        drawStats.recordNanos(System.nanoTime() - startedNs)
        framesDrawn++
        return Draw.DRAWN
    }

    /** Frees the GL objects, the camera's SurfaceTexture and the EGL context. */
    fun release() {
        if (display == EGL14.EGL_NO_DISPLAY) return
        detach()
        cameraSurface?.release()
        cameraSurface = null
        cameraTexture?.release()
        cameraTexture = null
        if (program != 0) GLES20.glDeleteProgram(program)
        if (texture != 0) GLES20.glDeleteTextures(1, intArrayOf(texture), 0)
        EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
        if (pbuffer != EGL14.EGL_NO_SURFACE) EGL14.eglDestroySurface(display, pbuffer)
        if (context != EGL14.EGL_NO_CONTEXT) EGL14.eglDestroyContext(display, context)
        EGL14.eglTerminate(display)
        display = EGL14.EGL_NO_DISPLAY
    }

    private fun makeCurrent(surface: EGLSurface) {
        check(EGL14.eglMakeCurrent(display, surface, surface, context)) { "eglMakeCurrent failed: ${EGL14.eglGetError()}" }
    }

    private fun buildProgram(): Int {
        val vertex = compile(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER)
        val fragment = compile(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER)
        val id = GLES20.glCreateProgram()
        GLES20.glAttachShader(id, vertex)
        GLES20.glAttachShader(id, fragment)
        GLES20.glLinkProgram(id)
        val linked = IntArray(1)
        GLES20.glGetProgramiv(id, GLES20.GL_LINK_STATUS, linked, 0)
        check(linked[0] == GLES20.GL_TRUE) { "Shader link failed: ${GLES20.glGetProgramInfoLog(id)}" }
        GLES20.glDeleteShader(vertex)
        GLES20.glDeleteShader(fragment)
        return id
    }

    private fun compile(type: Int, source: String): Int {
        val id = GLES20.glCreateShader(type)
        GLES20.glShaderSource(id, source)
        GLES20.glCompileShader(id)
        val compiled = IntArray(1)
        GLES20.glGetShaderiv(id, GLES20.GL_COMPILE_STATUS, compiled, 0)
        check(compiled[0] == GLES20.GL_TRUE) { "Shader compile failed: ${GLES20.glGetShaderInfoLog(id)}" }
        return id
    }

    companion object {
        private const val FINISH_SAMPLE_EVERY = 30L
        private const val EGL_RECORDABLE_ANDROID = 0x3142

        private const val VERTEX_SHADER = """
            uniform mat4 uTexMatrix;
            attribute vec4 aPosition;
            attribute vec4 aTexCoord;
            varying vec2 vTex;
            void main() {
                gl_Position = aPosition;
                vTex = (uTexMatrix * aTexCoord).xy;
            }
        """

        // Four taps around each destination texel: a 2x2 box filter for strong downscales.
        private const val FRAGMENT_SHADER = """
            #extension GL_OES_EGL_image_external : require
            precision mediump float;
            uniform samplerExternalOES sTex;
            uniform vec2 uTap;
            varying vec2 vTex;
            void main() {
                gl_FragColor = 0.25 * (
                    texture2D(sTex, vTex - uTap) +
                    texture2D(sTex, vTex + uTap) +
                    texture2D(sTex, vTex + vec2(uTap.x, -uTap.y)) +
                    texture2D(sTex, vTex + vec2(-uTap.x, uTap.y)));
            }
        """

        /** Whether this device gives a recordable GLES2 EGL context; any failure reads as no. */
        fun probe(): Boolean = runCatching {
            val display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
            val version = IntArray(2)
            if (display == EGL14.EGL_NO_DISPLAY || !EGL14.eglInitialize(display, version, 0, version, 1)) {
                return@runCatching false
            }
            try {
                val config = chooseConfig(display) ?: return@runCatching false
                val context = EGL14.eglCreateContext(
                    display, config, EGL14.EGL_NO_CONTEXT,
                    intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE), 0,
                )
                if (context == EGL14.EGL_NO_CONTEXT) return@runCatching false
                EGL14.eglDestroyContext(display, context)
                true
            } finally {
                EGL14.eglTerminate(display)
            }
        }.getOrDefault(false)

        private fun chooseConfig(display: EGLDisplay): EGLConfig? {
            val attributes = intArrayOf(
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                // The output is a MediaCodec input surface.
                EGL_RECORDABLE_ANDROID, 1,
                EGL14.EGL_NONE,
            )
            val configs = arrayOfNulls<EGLConfig>(1)
            val count = IntArray(1)
            if (!EGL14.eglChooseConfig(display, attributes, 0, configs, 0, 1, count, 0) || count[0] == 0) return null
            return configs[0]
        }

        private fun floatBuffer(vararg values: Float): FloatBuffer =
            ByteBuffer.allocateDirect(values.size * 4).order(ByteOrder.nativeOrder()).asFloatBuffer().apply {
                put(values)
                position(0)
            }
    }
}
