#version 150

uniform sampler2D Sampler0;
uniform float Heat;

in vec4 vertexColor;
in vec2 texCoord0;
in float rise;

out vec4 fragColor;

void main() {
    vec4 color = texture(Sampler0, texCoord0) * vertexColor;
    // The hand glows hotter toward its base as Heat rises.
    fragColor = vec4(mix(color.rgb, vec3(1.0, 0.35, 0.05), Heat * (1.0 - rise)), color.a);
}
