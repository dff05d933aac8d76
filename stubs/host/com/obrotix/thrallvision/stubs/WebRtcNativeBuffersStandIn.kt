// Stand-in for the one part of Ant Media's native WebRTC engine (libjingle_peerconnection_so, which
// cannot load on the JVM) that frame conversion needs: JniCommon's direct byte buffers behind
// org.webrtc.JavaI420Buffer.allocate. Tests that send frames into WebRTC's buffer types use it with
// @Config(shadows = [ShadowJniCommon::class], instrumentedPackages = ["org.webrtc"]); there Robolectric
// turns WebRTC's other native calls into no-ops. The engine itself (peer connections, encoders,
// signalling) is not stood in for: those tests stop at the client's calls into it. Not app code.
package com.obrotix.thrallvision.stubs

import java.nio.ByteBuffer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.webrtc.JniCommon

@Implements(JniCommon::class)
class ShadowJniCommon {
    companion object {
        @JvmStatic @Implementation
        fun nativeAllocateByteBuffer(size: Int): ByteBuffer = ByteBuffer.allocateDirect(size)

        @JvmStatic @Implementation
        fun nativeFreeByteBuffer(buffer: ByteBuffer) {}
    }
}
