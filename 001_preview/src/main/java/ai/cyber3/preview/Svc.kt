package ai.cyber3.preview
