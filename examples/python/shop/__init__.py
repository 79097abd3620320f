# Example input of the Python dependency step (README, "Source code, Python dependencies …").
