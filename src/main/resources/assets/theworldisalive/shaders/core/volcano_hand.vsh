#version 150

in vec3 Position;
in vec2 UV0;
in vec4 Color;

uniform mat4 ModelViewMat;
uniform mat4 ProjMat;
uniform float MinY;
uniform float Height;

out vec4 vertexColor;
out vec2 texCoord0;
out float rise;

void main() {
    gl_Position = ProjMat * ModelViewMat * vec4(Position, 1.0);
    vertexColor = Color;
    texCoord0 = UV0;
    rise = clamp((Position.y - MinY) / max(Height, 0.001), 0.0, 1.0);
}
