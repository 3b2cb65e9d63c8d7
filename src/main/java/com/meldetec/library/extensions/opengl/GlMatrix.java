package com.meldetec.library.extensions.opengl;

import android.graphics.PointF;
import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * Extends OpenGl functions to manage matrices
 */
public class GlMatrix {

    /**
     * Auxiliar list of float to calculate matrix rotations
     */
    private static float[] scratch = new float[32];

    /**
     * Identity matrix
     */
    private static float[] identityMatrix = new float[]{1.0f, 0.0f, 0.0f, 0.0f,
                                                    0.0f, 1.0f, 0.0f, 0.0f,
                                                    0.0f, 0.0f, 1.0f, 0.0f,
                                                    0.0f, 0.0f, 0.0f, 1.0f};

    /**
     * Loads in OpenGl a program to be used a fragment or vertex shader with a certain code
     * @param programId the shader type
     * @param program the code
     * @return the shader id, or 0 if it fails
     */
    public static int compileShader(int programId, String program) {

        // A null source returns 0 without making any GL call, so it fails the same way as a failed
        // compile.
        if(program != null){
            final int[] compileStatus = new int[1];

            // On entry the parameter holds the shader type (vertex or fragment); from here on it
            // holds the handle that glCreateShader returns.
            programId = GLES20.glCreateShader(programId);

            GLES20.glShaderSource(programId, program);
            GLES20.glCompileShader(programId);

            // GL writes the compile status into compileStatus[0]; 0 means the compile failed.
            GLES20.glGetShaderiv(programId, GLES20.GL_COMPILE_STATUS, compileStatus, 0);

            if (compileStatus[0] == 0)
            {
                // The failed shader is deleted so its handle is not leaked, and 0 is returned,
                // which is also the value glCreateShader uses for failure.
                GLES20.glDeleteShader(programId);

                programId = 0;
            }

        }else{

            programId = 0;
        }

        return programId;
    }

    /**
     * Transforms a point object with a certain transform matrix
     * @param point an array with the source point
     * @param matrix the transform matrix
     * @return PointF the evaluated point
     */
    public static PointF transformPoint(float[] point, float[] matrix){

        // The matrix is column-major, so indices 3, 7, 11 and 15 form the bottom row and give the
        // homogeneous w of the point, taken with an implied w of 1. The point needs at least three
        // elements. X and Y are divided by w, so a w of 0 yields infinite or NaN coordinates. With
        // the identity matrix, w is 1 and the result is (point[0], point[1]).
        float depth=point[0]*matrix[3]+point[1]*matrix[7]+point[2]*matrix[11]+matrix[15];

        //Evaluates the X and Y final values
        return new PointF((point[0]*matrix[0]+point[1]*matrix[4]+point[2]*matrix[8]+matrix[12])/depth,
                          (point[0]*matrix[1]+point[1]*matrix[5]+point[2]*matrix[9]+matrix[13])/depth);
    }
    /**
     * Create a ShortBuffer from Short array
     * @param  input the array
     * @return shortBuffer the ShortBuffer
     */
    public static ShortBuffer createShortBuffer(short[] input){

        // Initialize the buffer.
        return (ShortBuffer) ((Buffer) ByteBuffer.allocateDirect(input.length * 2).order(ByteOrder.nativeOrder())
                .asShortBuffer().put(input)).position(0);
    }

    /**
     * Modifies the transform matrix using an eye position and a center focus point
     */
    public static void setLookAt(float eyeX, float eyeY, float eyeZ,
                          float centerX, float centerY, float centerZ,
                          float upX, float upY, float upZ, float[] mM){

        float vx, vy, vz, l;
        // Unit forward vector from the eye to the center. If the eye equals the center the length
        // is 0, and every entry becomes NaN.
        vx=centerX-eyeX;
        vy=centerY-eyeY;
        vz=centerZ-eyeZ;

        l=1.0f/(float)Math.sqrt(vx * vx + vy * vy + vz * vz);
        vx=vx*l;
        vy=vy*l;
        vz=vz*l;

        float f_x, f_y, f_z;

        // Side vector is forward × up. An up vector parallel to forward makes it zero, and the
        // matrix becomes NaN.
        f_x=vy*upZ-vz*upY;
        f_y=vz*upX-vx*upZ;
        f_z=vx*upY-vy*upX;

        l=1.0f/(float)Math.sqrt(f_x * f_x + f_y * f_y + f_z * f_z);
        f_x=f_x*l;
        f_y=f_y*l;
        f_z=f_z*l;

        float u_x, u_y, u_z,fx,fy,fz;
        // The true up vector is side × forward. Both are unit length and perpendicular, so it
        // needs no normalizing.
        u_x=f_y*vz-f_z*vy;
        u_y=f_z*vx-f_x*vz;
        u_z=f_x*vy-f_y*vx;
        fx=eyeX;
        fy=eyeY;
        fz=eyeZ;
        // Column-major layout: the rows of the rotation are side, up and -forward. The last column
        // is that rotation applied to -eye.
        mM[0]=f_x;
        mM[1]=u_x;
        mM[2]=-vx;
        mM[3]=00f;
        mM[4]=f_y;
        mM[5]=u_y;
        mM[6]=-vy;
        mM[7]=00f;
        mM[8]=f_z;
        mM[9]=u_z;
        mM[10]=-vz;
        mM[11]=00f;
        mM[12]=-(f_x*fx+f_y*fy+f_z*fz);
        mM[13]=-u_x*fx-u_y*fy-u_z*fz;
        // Example: eye (0,0,5), center at the origin, up (0,1,0). This gives forward (0,0,-1),
        // side (1,0,0), up (0,1,0) and mM[14] = -1*5 = -5, so the eye ends up at the origin
        // looking down -Z.
        mM[14]=vx*fx+vy*fy+vz*fz;
        mM[15]=1.0f;
    }

    /**
     * Modifies the transform matrix using the projection size and a certain distances
     */
    public static void setOrtho(float left, float right, float bottom, float top, float near, float far, float[] mM) {
        // These entries form a perspective frustum. Setting mM[11] = -1 and mM[15] = 0 makes w
        // equal -z. Nothing checks the bounds, so equal left/right, bottom/top or near/far give
        // infinite entries.
        float win_w = right - left;
        float win_h = top - bottom;
        float win_d = near - far;
        mM[0] = near * (1.0f / win_w) * 2.0f;
        mM[1] = 0.0f;
        mM[2] = 0.0f;
        mM[3] = 0.0f;
        mM[4] = 0.0f;
        mM[5] = near * (1.0f / win_h) * 2.0f;
        mM[6] = 0.0f;
        mM[7] = 0.0f;
        mM[8] = (1.0f / win_w) * (right + left);
        mM[9] = (1.0f / win_h) * (top + bottom);
        // win_d is near - far, so this is -(far+near)/(far-near). Example: near 1, far 3 gives
        // mM[10] = -2 and mM[14] = -3.
        mM[10] = (far + near) * (1.0f / win_d);
        mM[11] = -1.0f;
        mM[12] = 0.0f;
        mM[13] = 0.0f;
        mM[14] = far * near * (1.0f / win_d) * 2.0f;
        mM[15] = 0.0f;
    }

    /**
     * Modify the transform matrix for an identity matrix
     * @param  mM the transform matrix to be modified
     */
    public static void setIdentity(float[] mM) {

        // mM must hold at least 16 floats. The shared identity is only read, never written.
        System.arraycopy(identityMatrix,  0, mM, 0, 16);
    }

    /**
     * Modify the transform matrix applying a rotation over Y axis
     * @param  mM the transform matrix to be modified
     * @param  angle the rotation desired
     */
    public static void setRotationY(float[] mM, float angle) {

        // Math.cos and Math.sin take the angle in radians.
        setRotationYSinCos(mM,(float)Math.cos(angle),(float)Math.sin(angle));
    }

    /**
     * Modify the transform matrix applying a rotation over Y axis using sine and cosin
     * @param  mM the transform matrix to be modified
     * @param  cosAngle the cosin of the rotation desired
     * @param  sinAngle the sine of the rotation desired
     */
    public static void setRotationYSinCos(float[] mM, float cosAngle, float sinAngle) {

        //It creates a identity matrix
        System.arraycopy(identityMatrix, 0, mM, 0, 16);

        //Modifies position values using sine and cosine
        mM[0]=cosAngle;
        // Everything is reset to identity first, so any translation or scale in mM is lost. mM[8]
        // = sin and mM[2] = -sin give x' = cos*x + sin*z and z' = -sin*x + cos*z.
        mM[10]=cosAngle;

        mM[8]=sinAngle;
        mM[2]=-sinAngle;
    }


    /**
     * Modify the transform matrix to apply a scale over the model
     * @param  mM the transform matrix to be modified
     * @param  scaleX the scale over X axis desired
     * @param  scaleY the scale over Y axis desired
     * @param  scaleZ the scale over Z axis desired
     */
    public static void scale(float[] mM, float scaleX, float scaleY, float scaleZ) {

        // Whole columns 0, 1 and 2 are scaled, which equals mM * S. The scale acts in model space,
        // before the existing transform, and the translation column 12..15 is left untouched.
        for (int i = 0; i < 4; i++) {
            mM[i] *= scaleX;
            mM[i + 4] *= scaleY;
            mM[i + 8] *= scaleZ;
        }
    }

    /**
     * Modify the transform matrix to apply a rotation over an arbitrary axis
     * @param  mM the transform matrix
     * @param  clen the cossin of the angle desired
     * @param	slen the sine of the angle desired
     * @param	x the x coordinate of the axis
     * @param	y the y coordinate of the axis
     * @param	z the z coordinate of the axis
     */
    public static void setAxisAngleRotation(float[] mM, float clen, float slen, float x, float y, float z) {

        // The axis is normalized unless its length is exactly 1. A zero axis gives an infinite
        // scale and NaN entries. clen and slen must be the cosine and sine of the same angle.
        float mag = (float)Math.sqrt(x * x + y * y + z * z);
        if (mag != 1.0) {
            float scale = 1.0f / mag;
            x *= scale;
            y *= scale;
            z *= scale;
        }
        float c = clen;
        float s = slen;
        float t = 1.0f - c;
        float xy = x * y;
        float yz = y * z;
        float zx = z * x;
        float xs = x * s;
        float ys = y * s;
        float zs = z * s;

        // Rotation matrix in the first 3x3 block of the scratch array
        scratch[0] = x * x * t + c;
        // The rotation is stored column-major in scratch[0..10], using the same layout as mM.
        scratch[4] = xy * t - zs;
        scratch[8] = zx * t + ys;
        scratch[1] = xy * t + zs;
        scratch[5] = y * y * t + c;
        scratch[9] = yz * t - xs;
        scratch[2] = zx * t - ys;
        scratch[6] = yz * t + xs;
        scratch[10] = t * (z * z) + c;

        // Copy of the current 3x3 block of the transform matrix
        scratch[16] = mM[0];
        // The old 3x3 block is copied to scratch[16..26] because mM is overwritten in place while
        // every new entry still needs the old values.
        scratch[17] = mM[1];
        scratch[18] = mM[2];
        scratch[20] = mM[4];
        scratch[21] = mM[5];
        scratch[22] = mM[6];
        scratch[24] = mM[8];
        scratch[25] = mM[9];
        scratch[26] = mM[10];
        // Result is mM * R, so the rotation is combined with the existing transform rather than
        // replacing it. Translation and the bottom row stay unchanged.
        mM[0] = scratch[16] * scratch[0] + scratch[20] * scratch[1] + scratch[24] * scratch[2];
        mM[1] = scratch[17] * scratch[0] + scratch[21] * scratch[1] + scratch[25] * scratch[2];
        mM[2] = scratch[18] * scratch[0] + scratch[22] * scratch[1] + scratch[26] * scratch[2];
        mM[4] = scratch[16] * scratch[4] + scratch[20] * scratch[5] + scratch[24] * scratch[6];
        mM[5] = scratch[17] * scratch[4] + scratch[21] * scratch[5] + scratch[25] * scratch[6];
        mM[6] = scratch[18] * scratch[4] + scratch[22] * scratch[5] + scratch[26] * scratch[6];
        mM[8] = scratch[16] * scratch[8] + scratch[20] * scratch[9] + scratch[24] * scratch[10];
        mM[9] = scratch[17] * scratch[8] + scratch[21] * scratch[9] + scratch[25] * scratch[10];
        mM[10] = scratch[18] * scratch[8] + scratch[22] * scratch[9] + scratch[26] * scratch[10];

    }


    /**
     * Modify the transform matrix to apply a rotation over X axis
     * @param  mM the transform matrix
     * @param  r_x the cosine of the angle desired
     * @param	r_y the sine of the angle desired
     */
    public static void rotateX(float[] mM, float r_x, float r_y) {

        // Columns 1 and 2 are saved first, because each new value mixes both old columns.
        scratch[4] = mM[4];
        scratch[5] = mM[5];
        scratch[6] = mM[6];
        scratch[8] = mM[8];
        scratch[9] = mM[9];
        scratch[10] = mM[10];

        // Equals mM * Rx with r_x = cos and r_y = sin: col1' = c*col1 + s*col2 and col2' = c*col2
        // - s*col1. Only the top three rows change.
        mM[4] = scratch[4] *r_x + scratch[8] * r_y;
        mM[5] = scratch[5] *r_x + scratch[9] * r_y;
        mM[6] = scratch[6] *r_x + scratch[10] * r_y;
        mM[8] = scratch[8] *r_x - scratch[4] * r_y;
        mM[9] = scratch[9] *r_x - scratch[5] * r_y;
        mM[10] = scratch[10] *r_x - scratch[6] * r_y;
    }

    /**
     * Modify the transform matrix to apply a rotation over Y axis
     * @param  mM the transform matrix
     * @param  r_x the cosine of the angle desired
     * @param	r_y the sine of the angle desired
     */
    public static void rotateY(float[] mM, float r_x, float r_y) {

        // Columns 0 and 2 are saved first, because each new value mixes both old columns.
        scratch[0] = mM[0];
        scratch[1] = mM[1];
        scratch[2] = mM[2];
        scratch[8] = mM[8];
        scratch[9] = mM[9];
        scratch[10] = mM[10];

        // Equals mM * Ry: col0' = c*col0 - s*col2 and col2' = s*col0 + c*col2. The signs match
        // setRotationYSinCos.
        mM[0] = scratch[0] * r_x - scratch[8] * r_y;
        mM[1] = scratch[1] * r_x - scratch[9] * r_y;
        mM[2] = scratch[2] * r_x - scratch[10] * r_y;
        mM[8] = scratch[0] * r_y + scratch[8] * r_x;
        mM[9] = scratch[1] * r_y + scratch[9] * r_x;
        mM[10] = scratch[2] * r_y + scratch[10] * r_x;
    }

    /**
     * Modify the transform matrix to apply a translation
     * @param  mM the transform matrix
     * @param	x the desired translation over X axis
     * @param	y the desired translation over Y axis
     * @param	z the desired translation over Z axis
     */
    public static void translate(float[] mM, float x, float y, float z) {

        for (int i = 0; i < 3; i++) {
            // Adds mM applied to (x,y,z) onto the translation, which equals mM * T. Example: with
            // mM[0] = 2, translating x by 3 adds 6 to mM[12]. mM[15] is not touched.
            mM[i + 12] += (mM[i] * x + mM[i + 4] * y + mM[i + 8] * z);
        }
    }

    /**
     * Modifies the transform matrix using the projection size and a certain distances if they are valid,
     * returning if it is modified
     */
    public static boolean setOrthoChecked(float left, float right, float bottom, float top, float near, float far, float[] mM) {

        // Invalid scale, return false
        if ((left == right) || (bottom == top) || (near == far)) {
            // mM is left unchanged when false is returned, so callers must check the result.
            return false;
        }
        float win_w = right - left;
        float win_h = top - bottom;
        float win_d = far - near;
        mM[0] = 2.0f * (1.0f / win_w);
        mM[1] = 0.0f;
        mM[2] = 0.0f;
        mM[3] = 0.0f;
        mM[4] = 0.0f;
        mM[5] = 2.0f * (1.0f / win_h);
        mM[6] = 0.0f;
        mM[7] = 0.0f;
        mM[8] = 0.0f;
        mM[9] = 0.0f;
        mM[10] = -2.0f * (1.0f / win_d);
        mM[11] = 0.0f;
        // Example: left 0, right 4 gives mM[0] = 0.5 and mM[12] = -1, mapping x = 0 to -1 and x =
        // 4 to 1.
        mM[12] = (1.0f / win_w) * -(right + left);
        mM[13] = -(top + bottom) * (1.0f / win_h);
        mM[14] = -(far + near) * (1.0f / win_d);
        mM[15] = 1.0f;

        return true;
    }

    /**
     * Evals matrix multiplication of two matrix
     * @param	lhs the first matrix
     * @param	rhs the second matrix
     * @param	result contain the results of multiply both
     */
    public static void multiply(float[] lhs, float[] rhs, float[] result) {

        // Result is lhs * rhs in column-major order. multiplyMM does not allow result to overlap
        // lhs or rhs.
        Matrix.multiplyMM(result, 0, lhs, 0, rhs, 0);
    }

    /**
     * Creates a link between one vertex shader and one fragment shader
     * @param	program the shader program
     * @return true if the link succeeded
     */
    public static boolean linkProgram(int program){

        final int[] linkStatus = new int[1];

        GLES20.glLinkProgram(program);

        // GL writes the link status into linkStatus[0]; 0 means the link failed. The program is
        // not deleted here, so the caller still owns it on failure.
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);

        return linkStatus[0] != 0;
    }

    /**
     * Create a FloatBuffer from Float array
     * @param  input the array
     * @return FloatBuffer the FloatBuffer
     */
    public static FloatBuffer createFloatBuffer(float[] input) {

        // Initialize the buffer.
        return (FloatBuffer) ((Buffer) ByteBuffer.allocateDirect(input.length * 4).order(ByteOrder.nativeOrder())
                .asFloatBuffer().put(input)).position(0);
    }

    /**
     * Use a color to modify the current  OpenGl clean color
     * @param color an integer color
     */
    public static void setClearColor(int color)
    {
        // Reads the color as ARGB, and the alpha byte is ignored, so the clear color is always
        // opaque. Because >>> binds tighter than &, each channel is shifted first and then masked.
        // Example: 0xFF336699 gives 0.2, 0.4, 0.6.
        float red = (color >>> 16 & 0xff) / 255.0f;
        float grn = (color >>> 8 & 0xff) / 255.0f;
        float blu = (color & 0xff) / 255.0f;

        GLES20.glClearColor(red, grn, blu, 1.0f);
    }

    /**
     * Modify the transform matrix to apply a rotation over Z axis

     * @param  mM the transform matrix
     * @param  r_x the cosine of the angle desired
     * @param	r_y the sine of the angle desired
     */
    public static void setRotationZ(float[] mM, float r_x, float r_y) {

        //Create an identity matrix
        System.arraycopy(identityMatrix, 0, mM, 0, 16);

        //Modify fields with rotation angle
        mM[0] = r_x;
        // Everything is reset to identity first. col0 = (c, s) and col1 = (-s, c) rotate
        // counterclockwise when r_x is the cosine and r_y the sine.
        mM[5] = r_x;

        mM[1] = r_y;
        mM[4] = -r_y;
    }
}
